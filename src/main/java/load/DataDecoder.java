package load;

import com.bumptech.glide.load.ResourceDecoder;

public interface DataDecoder<T, Z> extends ResourceDecoder<T, Z> {
}
