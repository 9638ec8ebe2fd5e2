package Common;

public class TEPKioskPackageItem {

    public String id;
    public String code;
    public String name;
    public int quantity;
    public String imgpath; // Photo path relative to the search folder; null for an item without a photo
    public String minar;
    public String maxar;
}
