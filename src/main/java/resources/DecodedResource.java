package resources;

import com.bumptech.glide.load.engine.Resource;

public interface DecodedResource<T> extends Resource<T> {
}
