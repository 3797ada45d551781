// Stand-in for the nend ad SDK (not served): the viewer's gender and age that an ad request may
// carry. Nothing is sent anywhere.
package net.nend.android;

public final class NendAdUserFeature {
    public enum Gender {
        MALE,
        FEMALE
    }

    private final Gender gender;
    private final int age;

    private NendAdUserFeature(Gender gender, int age) {
        this.gender = gender;
        this.age = age;
    }

    public static final class Builder {
        private Gender gender;
        private int age;

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature(gender, age);
        }
    }
}
