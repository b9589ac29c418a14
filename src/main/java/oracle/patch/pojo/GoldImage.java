package oracle.patch.pojo;

public enum GoldImage {

    YES,

    NO,

    AUTO,

    ALL;

    public boolean isNotNo() {
        return this != NO;
    }
}
