package z4;

import java.util.Random;

final class b_2$a extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
