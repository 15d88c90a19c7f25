package z4;

import java.util.Random;

public abstract class a_2 {
    public abstract Random c();
}
