package decoding;

import com.bumptech.glide.load.ResourceDecoder;

public interface Decoder<T, Z> extends ResourceDecoder<T, Z> {
}
