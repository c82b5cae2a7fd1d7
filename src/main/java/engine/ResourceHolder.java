package engine;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceHolder<T> extends Resource<T> {
}
