package Common;

import Bamboo.Config;

import javax.swing.DefaultListModel;

public class CProducts {

    /*
    Returns the packages of the package catalog.
    */
    public static DefaultListModel<TEPKioskPackage> getKioskPackages() {
        return getKioskPackages(Config.KIOSK_PACKAGES_FOLDER);
    }

    /*
    Returns the packages of a catalog folder, one XML file a package, in file name order.
    */
    public static DefaultListModel<TEPKioskPackage> getKioskPackages(String folder) {
        DefaultListModel<TEPKioskPackage> packages = new DefaultListModel<>();
        DefaultListModel<String> files = CFile.getFolderContents(folder);
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).endsWith(".xml")) packages.addElement(CXml.parseKioskPackageXML(CFile.getFileContents(files.get(i)).trim()));
        }
        return packages;
    }

    /*
    Returns the packages of the a la carte catalog.
    */
    public static DefaultListModel<TEPKioskPackage> getKioskAlaCart() {
        return getKioskPackages(Config.KIOSK_ALACART_FOLDER);
    }

    /*
    Returns the first of the comma separated codes.
    */
    public static String firstCode(String codes) {
        return codes == null ? null : codes.split(",")[0].trim();
    }
}
