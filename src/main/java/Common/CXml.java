package Common;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CXml {

    /*
    Returns true when a photo (path relative to the search folder) is marked: <path>.xml beside it holds <marked>true</marked>.
    */
    public static boolean fileMarked(String path) {
        File mark = new File(markFile(path));
        return mark.exists() && "true".equals(parseXMLString(CFile.getFileContents(mark.getPath()), "marked", 0));
    }

    /*
    Returns the mark file of a photo (path relative to the search folder).
    */
    public static String markFile(String path) {
        return CPrefs.getStringPref("searchfolder") + File.separator + path + ".xml";
    }

    /*
    Reads a package from a catalog file or a cart file.
    */
    public static TEPKioskPackage parseKioskPackageXML(String xml) {
        Element root = getXMLDocument(xml).getDocumentElement();
        TEPKioskPackage tkp = new TEPKioskPackage();
        tkp.id = childText(root, "id");
        tkp.code = childText(root, "code");
        tkp.title = childText(root, "title");
        tkp.price = Double.parseDouble(childText(root, "price"));
        tkp.icon = childText(root, "icon");
        tkp.imgcode = childText(root, "imgcode");
        NodeList data = root.getElementsByTagName("data");
        for (int i = 0; i < data.getLength(); i++) {
            Element d = (Element) data.item(i);
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = childText(d, "printid");
            tkpi.code = childText(d, "code");
            tkpi.name = childText(d, "name");
            tkpi.quantity = Integer.parseInt(childText(d, "quantity"));
            tkpi.minar = childText(d, "minar");
            tkpi.maxar = childText(d, "maxar");
            tkpi.imgpath = childText(d, "imagepath");
            tkp.items.addElement(tkpi);
        }
        return tkp;
    }

    /*
    Writes a package as a cart file; each image is listed with the package's search base.
    */
    public static String generateKioskPackagetXML(TEPKioskPackage tkp, String ip) {
        Document doc = newDocument();
        Element root = add(doc, "package", null);
        add(root, "id", tkp.id);
        add(root, "code", tkp.code);
        add(root, "title", tkp.title);
        add(root, "price", String.valueOf(tkp.price));
        add(root, "icon", tkp.icon);
        add(root, "imgcode", tkp.imgcode);
        add(root, "ip", ip);
        Element items = add(root, "items", null);
        for (int i = 0; i < tkp.items.size(); i++) {
            TEPKioskPackageItem tkpi = tkp.items.get(i);
            Element data = add(items, "data", null);
            add(data, "printid", tkpi.id);
            add(data, "code", tkpi.code);
            add(data, "name", tkpi.name);
            add(data, "quantity", String.valueOf(tkpi.quantity));
            add(data, "minar", tkpi.minar);
            add(data, "maxar", tkpi.maxar);
            if (tkpi.imgpath != null) add(data, "imagepath", tkpi.imgpath);
            add(data, "imgcode", null);
        }
        Element allimages = add(root, "allimages", null);
        for (int i = 0; i < tkp.images.size(); i++) add(allimages, "image", tkp.searchBase + tkp.images.get(i));
        return toXml(doc);
    }

    /*
    Returns the n-th element with the tag as XML text, or null.
    */
    public static String parseXMLNode(String xml, String tag, int n) {
        Node node = findNode(xml, tag, n);
        return node == null ? null : toXml(node);
    }

    /*
    Returns the text of the n-th element with the tag, or null.
    */
    public static String parseXMLString(String xml, String tag, int n) {
        Node node = findNode(xml, tag, n);
        return node == null ? null : node.getTextContent().trim();
    }

    /*
    Returns the n-th element with the tag, or null when it or the XML is absent.
    */
    private static Node findNode(String xml, String tag, int n) {
        return xml == null ? null : getXMLDocument(xml).getElementsByTagName(tag).item(n);
    }

    /*
    Parses XML text into a document.
    */
    public static Document getXMLDocument(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot parse XML", ex);
        }
    }

    /*
    Appends the document's root element to the root element of the XML, and returns the XML.
    */
    public static String addNodes(String xml, Document nodes) {
        Document doc = getXMLDocument(xml);
        doc.getDocumentElement().appendChild(doc.importNode(nodes.getDocumentElement(), true));
        return toXml(doc);
    }

    /*
    Sets the text of the n-th element with the tag, and returns the XML.
    */
    public static String updateXMLFile(String xml, String tag, int n, String value) {
        Document doc = getXMLDocument(xml);
        Node node = doc.getElementsByTagName(tag).item(n);
        if (node != null) node.setTextContent(value);
        return toXml(doc);
    }

    /*
    Writes a data file, creating its folders.
    */
    public static void saveDataFile(String path, String data) {
        try {
            Path file = Paths.get(path);
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, data, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
    }

    /*
    Returns the trimmed text of an element's first child with the tag, or null.
    */
    private static String childText(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(tag)) return n.getTextContent().trim();
        }
        return null;
    }

    /*
    Adds an element with the text (none when null) to a parent node.
    */
    private static Element add(Node parent, String tag, String text) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = doc.createElement(tag);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /*
    Returns a node as XML text; a whole document keeps its declaration.
    */
    private static String toXml(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (node instanceof Document) ((Document) node).setXmlStandalone(true);
            else transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
