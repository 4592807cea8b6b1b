package jp.ne.obbelor.arcatopia.resources;

public final class R {

    private R() {
    }

    public static final class xml {

        private xml() {
        }

        public static final int filepaths = 2131492865;
    }
}
