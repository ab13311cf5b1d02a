package unnamed;

/** An integer identity that the decoder's arithmetic rests on: the value less the length of the class's name. */
public final class ClassValueMixer {
    private ClassValueMixer() {
    }

    public static int mix(Class<?> type, int value) {
        return value - type.getName().length();
    }
}
