package z4;

import java.util.Random;

public final class b_2 extends a_2 {
    private final b_2$a g = new b_2$a();

    @Override
    public Random c() {
        Object o = g.get();
        return (Random) o;
    }
}
