package Common;

import javax.swing.DefaultListModel;

public class TEPKioskPackage {

    public String id;
    public String code;
    public String title;
    public double price;
    public String icon;
    public String imgcode;
    public String searchBase = ""; // Folder the image paths are relative to, below the search folder
    public DefaultListModel<TEPKioskPackageItem> items = new DefaultListModel<>();
    public DefaultListModel<String> images = new DefaultListModel<>();
}
