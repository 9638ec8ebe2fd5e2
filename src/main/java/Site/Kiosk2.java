/*
 * Serves the touch-screen kiosk's web pages. A single dispatcher, go, reads the action from the
 * request path and builds each page from a site header, a screen-specific body and a footer. The
 * screens form a chain: idle screensaver, start, search results, package and product choice, image
 * selection for a package, cart, receipt and checkout; each page links to the next and carries the
 * image codes in the query string. The cart is kept on disk as one XML file per package, in a
 * folder named after the client's remote address. Adding writes those files, the cart and receipt
 * screens read them back, checkout copies their items into print and fulfillment folders, and
 * several screens empty the folder. Helper encoders escape values placed into URLs, HTML text and
 * JavaScript string literals.
 */
package Site;

import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPKioskPackage;
import Common.TEPKioskPackageItem;
import Common.TEPReg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Random;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Kiosk2 {

    /**
     * Shared currency formatter used for every price and total shown; it follows the JVM's default
     * locale, so 12.5 prints as "$12.50" under a US locale.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    
    /*
    
    This is the main method for the Kiosk. It handles most of the screens.
    
    */
    public static void go(Request request, Response response){
        // data accumulates the whole page and starts as null; every branch that appends to it
        // relies on it having been set first, either from the kiosk header below or by its own
        // assignment.
        String data=null; 
        String action = CNetwork.getAction(request.getPath());
        // codes is the comma-separated list of image codes that every screen forwards to the next;
        // pcode names the chosen package, and ac=y marks it as an a la carte package rather than a
        // regular one.
        String imgcodes = CNetwork.getQuery("codes",request);
        String packagecode = CNetwork.getQuery("pcode",request);
        String ac = CNetwork.getQuery("ac",request);
        // Any ac value other than y (case ignored), including a missing one, gives false.
        boolean acb = ac!=null?ac.equalsIgnoreCase("y"):false;
        // A missing action falls back to the idle screen, and the action is lowercased so
        // mixed-case paths such as addProductToCart match the lowercase cases below.
        if(action==null)action="default";
        action=action.toLowerCase();
        // The receipt screen skips the kiosk header because it either sends its own receipt header
        // or, on falling through to checkout, loads header.html there.
        if(!action.equalsIgnoreCase("receipt")){
            data = CSource.getSiteSource("kioskheader.html"); 
        }
        switch(action){
            case "search":
            {
                String priorsearch = CNetwork.getQuery("priorsearch", request);
                String searchtemp = CNetwork.getQuery("search", request);
                if (searchtemp != null) searchtemp = searchtemp.trim();
                if (searchtemp != null && searchtemp.regionMatches(true, 0, "http", 0, 4)) {
                    CLog.log("Search for code from URL..." + searchtemp);
                    String[] urlParts = searchtemp.split("/");
                    searchtemp = urlParts[urlParts.length - 1];
                    searchtemp = searchtemp.replace(" ", "");
                    CLog.log("Code found: " + searchtemp);
                }
                String search;
                // Codes accumulate across searches: a prior "A1" and a new "B2" give "A1,B2". A
                // prior value of one character or less is ignored, so only the new code is kept.
                if (priorsearch != null && priorsearch.length() > 1) {
                    search = priorsearch + "," + searchtemp; // Add current search to prior searches
                } else {
                    search = searchtemp;
                }
                data+="<div class=\"kioskTitle\">YOUR PHOTOS</div>";
                data+="<div class='kioskmainimagedisplay' id='kmid'>Main Image Here</div>";
                data+="<div class=\"kiosksearchimagesgroup2\">";
                // The PhotoTouch-Scan header tells searchCodes whether this client has a scanner,
                // which controls the SCAN button on the no-code error page.
                data+=searchCodes(search,CNetwork.getHeader(request,"PhotoTouch-Scan"));
                data+="</div>";
                data+="<div style=\"margin: 2px 0px 0px 0px;\">";//Buttons
                data+= "<div class=\"kioskback\">\n" +
"    <div class=\"kioskNavButton\" onclick=\"location.href='/kiosk2/'\">\n" +
"        BACK\n" +
"    </div>\n" +
"</div> ";
                data+="<div class=\"kioskbottombutton\">";
                // BUY PHOTOS forwards the accumulated search, URL-encoded, as codes to the order
                // screen.
                data+="<div class=\"kioskBigButton\" onclick=\"window.location='/kiosk2/order/?codes="+urlEncode(search)+"';return false;\">BUY PHOTOS</div>";
                data+="</div> ";
                data+="</div>";
            }
            break;
            case "order":
                // Lists regular packages, a la carte packages and products in turn; each helper
                // returns an empty string when its list is empty, so that section simply
                // disappears.
                data+="<div><img src=\"/images/Selectpackage_banner.png\" alt='Select'></div>";
                data+=orderPackages(imgcodes);
                data+=orderAlacart(imgcodes);
                data+=orderProducts(imgcodes);
                data += "<div class=\"kioskback\"><div class=\"kioskNavButton\" onclick=\"location.href='/kiosk2/search/?search="+urlEncode(imgcodes)+"'\">BACK</div></div> ";
                data += "<div class=\"kioskhome\"><div class=\"kioskNavButton\" onclick=\"location.href='/kiosk2/home/'\">HOME</div></div> ";
            break;
            case "select":
                data+="<div><img src=\"/images/BuildYourPackage_banner.png\" alt='Select'></div>";
                data+="<div class=\"kioskpackagearea2\">";
                // packageItems renders the package's item slots and availableImages the customer's
                // images. The NEXT button starts hidden, and its handler receives the codes and
                // package code JS-escaped, because they sit inside single-quoted string literals.
                data+=packageItems(packagecode,imgcodes,acb);
                data+=availableImages(imgcodes);
                data+="</div>";
                data += "<div class=\"kioskback\"><div class=\"kioskNavButton\" onclick=\"location.href='/kiosk2/order/?codes="+urlEncode(imgcodes)+"'\">BACK</div></div> ";
                data += "<div class=\"kioskhome\"><div class=\"kioskNavButton\" onclick=\"location.href='/kiosk2/home/'\">HOME</div></div> ";
                data += "<div class=\"kioskNextButton\" style=\"display: none;\" onclick=\"kioskaddtocart2('"+jsEncode(imgcodes)+"','"+ jsEncode(packagecode) +"','"+(acb?"y":"n")+"');\" id=\"nextbutton\">NEXT</div>";
            break;
            case "addproducttocart":
                // Products skip the image selection screen: the product is written straight into
                // the cart and the page redirects to the cart screen.
                data+=addProductToCart(packagecode,request);
                data+=CNetwork.redirect("/kiosk2/cart/?codes="+urlEncode(imgcodes));
                break;
            case "addtocart":
                // There is no break here: after the package is saved, control continues into the
                // cart case, so the updated cart is shown in the same response.
                data+=addToCart(packagecode,request,acb); 
            case "cart":
                data+=getCart(request,imgcodes);
                data+="<div style=\"margin-top: 2%\">";
                data+= " &nbsp; &nbsp; ";
                // BACK goes to deletecart, which empties the cart before returning to the order
                // screen.
                data += "<div class=\"kioskback\"><button name=\"remove\" type=\"button\" class=\"kioskNavButton\" onclick=\"window.location='/kiosk2/deleteCart?codes="+urlEncode(imgcodes)+"'\" id=\"\">BACK</button>";
                data +="</div>";
                data += "<div class=\"kioskhome\"><button name=\"remove\" type=\"button\" class=\"kioskNavButton\" onclick=\"window.location='/kiosk2/home/'\" id=\"\">HOME</button>";
                data +="</div>";
            break;
            case "home":
                // home empties this client's cart and redirects to the idle screen.
                deleteCart(request);
                data+=CNetwork.redirect("/kiosk2/");
                break;
            case "deletecart":
                deleteCart(request);
                data+=CNetwork.redirect("/kiosk2/order/?codes="+urlEncode(imgcodes));
            break;
            case "receipt":
                // With the printreceipt preference on, the receipt page is sent with a
                // PhotoTouch-Plus-Print header and the checkout URL, and the method returns before
                // the footer. With it off, control falls into checkout.
                if (CPrefs.getBooleanPref("printreceipt")) {
                    data = CSource.getSiteSource("rcptheader.html"); // Receipt header
                    data += getReceipt(request, imgcodes);
                    data += "</body></html>";
                    // Send the receipt content
                    CNetwork.sendHeader(response,data,"/kiosk2/checkout/?codes="+urlEncode(imgcodes)+"","text/html",200,"PhotoTouch-Plus-Print","Receipt");
                    return; // Sent: exit here
                }
            case "checkout":
                // Coming from receipt, data is still null because the kiosk header was skipped, so
                // it is replaced with header.html here; appending without this would start the
                // page with "null".
                if(action.equalsIgnoreCase("receipt")) data = CSource.getSiteSource("header.html");
                // Print files must be written before deleteCart below, because savePrints reads
                // the same cart folder that deleteCart empties.
                savePrints(request);
                data+="<div><img src=\"/images/ThankYou_box.png\"></div>";
                // The first image code doubles as the order number; codes must be present, because
                // split on a null value throws.
                String[] codes = imgcodes.split(",");
                data+="<div class=\"ordernumber\">Order Number: "+htmlEncode(codes[0])+"</div>";
                deleteCart(request);
                data +="<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk2/'\" id=\"\">CONTINUE</button>";
            break;
            case "scan":
                // The scan page is sent with a return URL whose [code] placeholder goes to
                // sendScan, and the method returns early, so no timeout script or footer is
                // appended.
                data = CSource.getSiteSource("header.html");
                data += CSource.getSiteSource("scan.html");
                String returnURL = "/kiosk2/scanreturn/?d=[code]";
                CNetwork.sendScan(response,data,returnURL,"text/html",200);
                return; //Exit here
            case "scanreturn":
                TEPReg nreg = new TEPReg();
                data = CSource.getSiteSource("header.html");
                String anewcode = "abcd123";

                // With manualcode on, the code is the id field of the JSON in the d parameter.
                // Otherwise random codes are generated until one has no registration in the
                // database; the loop has no attempt limit.
                if (CPrefs.getBooleanPref("manualcode")) {
                    anewcode = CJson.parseJsonString(CNetwork.getQuery("d", request), "id");
                } else {
                    boolean igotcode = false;
                    while (!igotcode) {
                        anewcode = CNetwork.generateUniqueCode();
                        TEPReg treg = CDatabase.getRegistration(anewcode);
                        if (treg == null || treg.code == null) {
                            igotcode = true;
                            CLog.log("Have code: " + anewcode);
                        }
                    }
                }

                nreg.code = anewcode;
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
             break;
            case "start":
                // The prior search is HTML-escaped before it replaces the priorsearch placeholder
                // in kioskstart2.html and is also shown as the current codes; with no prior search
                // the placeholder is blanked.
                String psearch = CNetwork.getQuery("priorsearch", request);
                String scanner = CNetwork.getHeader(request, "PhotoTouch-Scan");
                data += CSource.getSiteSource("kioskstart2.html");
                if (psearch != null && psearch.length() > 1) {
                    data = SiteWorker.replaceContent("priorsearch", htmlEncode(psearch), data);
                    data += "<div>Current Code(s): " + htmlEncode(psearch) + "</div>";
                } else {
                    data = SiteWorker.replaceContent("priorsearch", "", data);
                }

                // Only a PhotoTouch-Scan header of yes (case ignored) adds the SCAN button.
                if (scanner != null && scanner.equalsIgnoreCase("yes")) {
                    data += "<button name=\"scan\" type=\"button\" class=\"kioskbutton\" onclick=\"window.location='/kiosk2/scan/';return false;\">SCAN</button>";
                }
                break;
            default:
                deleteCart(request); // Empty cart for this client.
                // A random image from the screensaver folder becomes the page background; when the
                // folder is empty, no background script is added.
                DefaultListModel screens = CFile.getFolderImages(Config.KIOSK_SCREENSAVERS);
                if(screens.size()>0){
                    Random rn = new Random();
                    int rs = rn.nextInt(screens.size());
                    data+="<script>$('body').css(\"background-image\",\"url('/images/kioskscreensaver/?path="+screens.get(rs)+"')\");</script>";
                }
                // Touching anywhere opens the start screen. The page reloads itself after 10000 ms
                // (10 seconds), which reruns this branch, picks a new background and empties the
                // cart again.
                data+="<div class=\"fullscreenbutton\" onclick=\"location.href='/kiosk2/start/'\">&nbsp;</div>";
                data+="<script>setTimeout(\"location.href = '/kiosk2/';\",10000);</script>";
        }
        // The timeout preference is skipped when it is "0", empty or "Not Set!". Any other value
        // is placed unquoted into the script call, so it must be a number.
        String timeout = CPrefs.getStringPref("timeout");
        if(!timeout.equalsIgnoreCase("0") && timeout.length()>0 && !timeout.equalsIgnoreCase("Not Set!")){
            data+=setTimeout(timeout);
        }
        // Every screen that reaches this point shares the same footer and a 200 status.
        data+=CSource.getSiteSource("kioskfooter.html");
        CNetwork.send(response,data,200);
    }

    /*
    
    This method returns a html encoded string with matched images to display.
    
    
    */
    private static String searchCodes(String codes,String scanner){
        // One random 8-character view code is shared by every image on this page; it is appended
        // as v= only to images that have an original.
        String viewCode = CNetwork.generateCode(8); //Generate a random View Code
        String content = "";
        // With no codes, the start page is shown again under an error, plus a SCAN button when the
        // scanner header is yes.
        if(codes==null){
            content+="<div>Error! No Images Found!</div>";
            content+=CSource.getSiteSource("kioskstart.html");
            if (scanner != null && scanner.equalsIgnoreCase("yes")) {
                content += "<button name=\"scan\" type=\"button\" class=\"buttonLight\" onclick=\"window.location='/kiosk2/scan/';return false;\">SCAN</button>";
            }
            return content;
        }
        codes = codes.trim();
        // Tildes are stripped from the codes before searching.
        codes=codes.replace("~","");
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        DefaultListModel<String> imagelist = new DefaultListModel<String>();
        imagelist.clear();
        // Search for image codes in the database first
        DefaultListModel coderesult = CDatabase.searchId(codes);
        if(coderesult.size()>0){
            for(int j=0;j<coderesult.size();j++) codes+=","+coderesult.get(j).toString();            
        }
        // Today's date folder is searched first. searchbase keeps that folder as a prefix, so the
        // returned names can be turned into paths relative to the search folder.
        String searchbase = CFile.currentDateFolder() + File.separator;
        String sf = searchFolder + CFile.currentDateFolder() + File.separator;
        DefaultListModel images = CFile.searchFolder(sf, codes);
        // Only when today's folder has nothing and searchtoday is not "true" does the search widen
        // to the whole search folder, with an empty prefix.
        if(images.size()==0 && !CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")){
            sf = searchFolder;
            searchbase = "";
            images = CFile.searchFolder(sf, codes);
        }
        if (images.size() == 0) {
            content += "<div>No Images Found!</div>";
            return content;
        }

        content += "<div class='kiosksearchimagesgroupstack'>";
        // Each image gets its own stack div by closing the previous one. imageBox returns the
        // markup and a random id; the ids feed the scroller, and the first one is shown in the
        // main display, which exists because the list is known to be non-empty here.
        for (int i = 0; i < images.size(); i++) {
            if(i>0) content += "</div><div class='kiosksearchimagesgroupstack'>";
            String[] ibd = imageBox(searchbase + images.getElementAt(i), viewCode, searchFolder, codes);
            content += ibd[0];
            imagelist.addElement(ibd[1]);
        }
        content += "</div>";
        content += CSource.scrollImages(imagelist);
        content+="<script>showkioskimage('"+imagelist.firstElement()+"');</script>";
        imagelist.clear();
        return content;
    }
    
    //Kiosk 2.0 Methods

    /*
    
		This method returns a html encoded string to list all the available packages together with package prices.
    
    */
    private static String orderPackages(String codes){
        // Each package becomes a tile whose price button opens the select screen with the codes
        // and this package's code; an empty package list yields an empty string.
        String response = "";
        DefaultListModel packages = CProducts.getKioskPackages();
        if (packages.size() < 1) {
            return "";
        }
        for(int i=0;i<packages.size();i++){
            TEPKioskPackage tkp = (TEPKioskPackage)packages.get(i);
            
            response+="<div class='kioskpackage'>";
            response+="<div class='kioskpackagetitle'>"+tkp.title+"</div>";
            response+="<div><img src=\"/images/kioskpackageicon/?path="+tkp.icon+"\"></div>";
            response += "<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk2/select/?codes="+urlEncode(codes)+"&pcode="+tkp.code+"'\">"+formatter.format(tkp.price)+"</button></div>";
            response+="</div>";
            
        }
        response+="</div>";
        return response;
    }
    
    /*
    
    This method returns a html encoded string to display available a'la cart products.
    
    */
    private static String orderAlacart(String codes){
        // The list header is built first but discarded when there are no a la carte packages. Each
        // ADD button sends ac=y, so select and addtocart look the code up in the a la carte list.
        String response = "<div class='kioskpackagelist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Ala Cart</div>";
        DefaultListModel packages = CProducts.getKioskPackages(Config.KIOSK_ALACART_FOLDER);
        if(packages.size()<1){
            return "";
        }
        for(int i=0;i<packages.size();i++){
            TEPKioskPackage tkp = (TEPKioskPackage)packages.get(i);
            
            response+="<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk2/select/?codes="+urlEncode(codes)+"&pcode="+tkp.code+"&ac=y'\">ADD</button>";
            response += "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div></div>";
            
        }
        response+="</div>";
        return response;
    }
    
    /*
    
    This method returns a html encoded string to display available products.
    
    */
    private static String orderProducts(String codes){
        // Same layout as the a la carte list, but ADD goes to addProductToCart, which puts the
        // product in the cart without an image selection step.
        String response = "<div class='kioskproductlist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Products</div>";
        DefaultListModel packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);
        if(packages.size()<1){
            return "";
        }
        for(int i=0;i<packages.size();i++){
            TEPKioskPackage tkp = (TEPKioskPackage)packages.get(i);
            
            response+="<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk2/addProductToCart/?codes="+urlEncode(codes)+"&pcode="+tkp.code+"&ac=y'\">ADD</button>";
            response += "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div></div>";
            
        }
        response+="</div>";
        return response;
    }
    
    /*
    
    This method returns a html encoded string for a matched image to display.
    
    */
    private static String[] imageBox(String filepath,String viewCode, String sf, String search) {
        // The random id ties together the thumbnail, the fullscreen and preview divs and the
        // hidden file path, so the page script can find them; callers take the second array
        // element as that id. Only a content type starting with video gets the video markup, and
        // everything else is treated as an image.
        int id = CFile.getRandomNumber();
        boolean marked = CXml.fileMarked(filepath); // Find out if this image is marked.
        String s = "<div class=\"imgBox\">";
        String contentType = CSource.getContentType(filepath);
        if (contentType.startsWith("video")) {
            s+=getVideoContent(filepath,id,contentType,marked);
        } else { //Assume image.
            s+=getImageContent(filepath,id,marked,viewCode,sf,search);
        }
        
        s += "</div>";
        return new String[]{s, String.valueOf(id)};
    }
    
    /*
    
    This method returns a html encoded string to display a photo for the search screen. The image and its category name is shown on the screen.
    
    */
    private static String getImageContent(String filepath,int id,boolean marked,String viewCode,String sf,String search){
        // The same image URL, with the file name in the path and the full relative path as the
        // filename parameter, is built three times: thumbnail, fullscreen view and preview.
        // URLEncoder throws only for an unsupported charset, which UTF-8 never is on the Java
        // platform.
        String s = "";
        try {
            s += "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename="; // load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8");
            // hasOriginal is checked against the full path under the search folder, while the URL
            // uses the relative path.
            if (CFile.hasOriginal(sf + filepath)) s+="&v=" + viewCode; // If the image is linked to an original, add the view code
            s += "\" onclick=\"showkioskimage(" + id + ")\">";
            s += "<div class=\"kioskimagedata\">";
            s += CSource.getFilename(filepath);
            s += "</div>";
            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            s += "<div class=\"leftbutton\" onclick=\"kioskpreviousimage(" + id + ")\" >&nbsp;</div>";
            s += "<div class=\"rightbutton\" onclick=\"kiosknextimage(" + id + ")\">&nbsp;</div>";
            s += "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename="; // load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) s+="&v=" + viewCode; // If the image is linked to an original, add the view code
            s += "\">";
            s += "</div>"; // Div fullscreen ends
            s += "<div class=\"preview\" id=\"preview" + id + "\">";
            s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s += "<img class=\"previewImg\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename="; // load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) s+="&v=" + viewCode; // If the image is linked to an original, add the view code
            s += "\" onclick=\"hidepreview(" + id + ")\">";
            s += "</div>"; // Div preview ends
            
            s += "<div class=\"preview\" id=\"cartpreview\">";
            s += "<img class=\"previewImg\" id=\"cartpreviewimg\" src=\"\" onclick=\"hidecartpreview()\">";
            s += "</div>"; // Div preview ends
            
            // The hidden div keeps the URL-encoded relative path under filepath plus the id, for
            // the page script to read.
            s += "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }
    
    /*
    
    This method returns a html encoded string to display a video for the search screen. The video and its category name is shown on the screen.
    
    */
    protected static String getVideoContent(String filepath, int id, String contentType, boolean marked) {
        // The poster frame is expected beside the video, at the same path with .jpg appended. When
        // the videofullscreen preference is "true", a thumbnail tap calls showvideo instead of
        // showimage.
        String s = "";
        try {
            s += "<video class=\"imgIcon\" onclick=\"";
            if (CPrefs.getStringPref("videofullscreen").equalsIgnoreCase("true")) s+="showvideo";
            else s+="showimage";
            s += "("+  id + ");setVideo(" + id + ")\" poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename="; // load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8") + ".jpg" + "\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            s += "<div class=\"kioskfavicon\" id=\"favicon" + id + "\">";
            // The heart icon reflects the marked flag, and its handler switches between markKImage
            // and unmarkKImage.
            if (marked) s += "<img src=\"/images/heart_filled.png\" onclick=\"unmarkKImage('" + filepath + "','" + id + "')\">";
            else s += "<img src=\"/images/heart_notfilled.png\" onclick=\"markKImage('" + filepath + "','" + id + "')\">";
            s += "</div>";
            s += "<div class=\"kioskimagedata\">";
            s += CSource.getFilename(filepath);
            s += "</div>";
            // The fullscreen block holds a CLOSE button, left and right navigation and a full
            // video player with controls.
            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            s += " <div class=\"fullscreenbutton\">\n" +
"     <button class=\"kioskButton\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
            s += "</div>";
            s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s += "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename="; // load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8") + ".jpg" + "\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename="; // load video by encoded name
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            s += "</div>"; // Div fullscreen ends
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    /*
    
    This method returns a area where the selected image for the package is shown.
    
    */
    private static String selectMainImage(){
        // Returns a fixed empty placeholder div with the id selectedimagetoorder.
        return "<div id=\"selectedimagetoorder\" class=\"kioskorderimg\"></div>";
    }
    
        
    /*
    This method is used to get the image list, for the searched images.
    */
    private static DefaultListModel<String> getImageList(String codes){
        // Like searchCodes, this strips tildes and adds database matches, but it never falls back.
        // With searchtoday "true" only today's folder is searched; otherwise the whole search
        // folder is. The names returned are relative to the folder searched, callers add the date
        // prefix themselves, and codes must not be null.
        codes = codes.trim();
        codes = codes.replace("~", "");
        DefaultListModel coderesult = CDatabase.searchId(codes);
        if (coderesult.size() > 0) {
            for (int j = 0; j < coderesult.size(); j++)codes += "," + coderesult.get(j).toString();
        }
        String searchFolder = CPrefs.getStringPref("searchfolder")+ File.separator;
        String searchbase = "";
        String sf = searchFolder;
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            searchbase = CFile.currentDateFolder() + File.separator; //Limit the search to today's folder
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        } 
        DefaultListModel images = CFile.searchFolder(sf, codes);
        return images;
    }
    
    /*
    This method is used to get the display all the images for editing purpose.
    */
    private static String availableImages(String codes){
        String content = "";
        // With no codes, the start page is shown under an error instead of the image grid.
        if (codes == null) {
            content += "<div>Error! No Images Found!</div>";
            content += CSource.getSiteSource("kioskstart.html");
            return content;
        }
        content = "<div id=\"kioskgroupimages\" class=\"kioskimggroup2\">";
        
        //------------Search Image------------
        DefaultListModel coderesult = CDatabase.searchId(codes); // Search for image codes in the database first
        // Database matches are appended to codes before the image list is fetched.
        if (coderesult.size() > 0) {
            for (int j = 0; j < coderesult.size(); j++)codes += "," + coderesult.get(j).toString();
        }
        DefaultListModel<String> imagelist = new DefaultListModel<String>();
        imagelist.clear();
        String searchFolder = CPrefs.getStringPref("searchfolder")+ File.separator;
        String searchbase = "";
        String sf = searchFolder;
        // The prefix matches the folder getImageList searches, so each filepath below is relative
        // to the search folder.
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            searchbase = CFile.currentDateFolder() + File.separator; //Limit the search to today's folder
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }
        
        DefaultListModel images = getImageList(codes);
        String idlist = "";
        int stack = 0;
        boolean nomarkedimages = false;
        
        //------------Search Marked Image------------
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (CXml.fileMarked(filepath)) {
                int id = CFile.getRandomNumber();
                content += kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                idlist += "|" + id;
                stack+=1;
            }
        }
        if(imagelist.size()<1) nomarkedimages=true;
        //------------Search Unmarked Image------------
        stack=0;
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (!CXml.fileMarked(filepath)) {
                int id = CFile.getRandomNumber();
                content += kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                idlist += "|" + id;
                stack+=1;
            }
        }
        // When nothing is marked, or the ordersignorefavorites preference is on, showmoreimages
        // runs right away so unmarked images are visible too.
        if (nomarkedimages || CPrefs.getBooleanPref("ordersignorefavorites")) content+="<script>showmoreimages();</script>";
        content += "</div></div>";
        // The hidden imageidlist and selectedimagepath divs are for the page script to read and
        // fill.
        content+="<div style=\"display: none;\" id=\"imageidlist\">" + idlist + "</div>"; // List of image IDs.
        content += CSource.scrollImages(imagelist);
        imagelist.clear();
        content+="<div style=\"display: none;\" id=\"selectedimagepath\"></div>";
        return content;
    }
    
    /*
    
    This method returns a html encoded string of an image for kiosk.
    
    */
    private static String kioskImage(String filepath,String id){
        String s = "";
        // For an mp4 file, the thumbnail is the .jpg poster beside it, so clip.mp4 is shown from
        // clip.mp4.jpg.
        if(CSource.getExtension(filepath).equalsIgnoreCase("mp4"))filepath=filepath+".jpg";
        try {
            // Each image carries a hidden checkmark (id-tick) and a hidden quantity control
            // (id-qty) starting at 1, which kimage3 and the quantity handlers show and change. An
            // encoding failure logs only the message.
            s = "<div style='position: relative; display: inline-block;'><img style=\"image-orientation: from-image\" src=\"/images/image/"+URLEncoder.encode(CSource.getFilename(filepath), "UTF-8")+"?filename=";// load image by encoded name
            s += URLEncoder.encode(filepath, "UTF-8")+"\" ";
            s += "class=\"kioskimgs\" onclick=\"kimage3("+id+");\" id=\""+id+"\">";
            s += "<img style=\"position: absolute; top: 40%; right: 45%; display: none;\" src=\"/images/Checkmark.png\" id=\""+id+"-tick\">";
            s += "<div class=\"kioskimgfilename\">"+CSource.getFilename(filepath)+"</div>";
            s += "<div class=\"kioskimgquantity\" style=\"display: none;\" id=\""+id+"-qty\"><div class=\"kioskchangeqty\" onclick=\"removeKioskImageQty("+id+");\">-</div><div class=\"kioskchangeqty\" id=\""+id+"-qtydsp\">1</div><div class=\"kioskchangeqty\" onclick=\"addKioskImageQty(" + id + ");\">+</div></div>";
            s+="</div>";
        } catch (UnsupportedEncodingException e) {
            CLog.log(e.getLocalizedMessage());
        }
        return s;
    }
    
    /*
    This method returns a html encoded string to display all the available image for the package.
    */
    private static String packageItems(String pcode,String imgcodes,boolean alacart){
        // The slot list starts hidden. An unknown package, or one with no items, returns only an
        // error string in place of the whole list.
        String response = "<div class='kioskitems' id='kioskitems' style=\"display: none;\">";
        TEPKioskPackage tkp = getKioskPackageFromCode(pcode,alacart);
        if(tkp==null) return "Error Finding Package!";
        if(tkp.items.size()<1) return "Error! No Items Found";
        int firstid = 0;
        for(int j=0;j<tkp.items.size();j++){
            // Each slot gets a random id and carries its item's minar, maxar, plucode and name as
            // attributes for the page script. firstid keeps the first slot's id, so that slot is
            // selected when the document is ready.
            int rid = CFile.getRandomNumber();
            if(firstid==0) firstid = rid;
            TEPKioskPackageItem tkpi = tkp.items.get(j);
            response+="<div id=\""+rid+"-packageitem\" minar=\""+tkpi.minar+"\" maxar=\""+tkpi.maxar+"\" class=\"kioskitem\" plucode=\"" + tkpi.code + "\" name=\"" + tkpi.name + "\" onclick=\"kimage2('" + rid + "')\">";
            response+=tkpi.name;
            response+= "<div class=\"kioskpackagedone\" id=\"" + rid + "-packageitemdone\"><img src=\"/images/Question_picicon.png\"></div>";
            response+="<div class=\"kselectedimage\" style=\"display: none\" id=\""+rid+"-selectedimage\"></div>";
            response += "</div>";
        }
        String ac = alacart?"y":"n";
            // CONTINUE stays hidden until the page script shows it; CANCEL returns to the order
            // screen with the same codes.
            response += "<div style=\"text-align: center; margin-top: 20px;\"><button name=\"continue\" type=\"button\" class=\"kioskButton\" onclick=\"kioskaddtocart('" + jsEncode(imgcodes) + "','" + jsEncode(pcode) + "','"+ac+"')\" id=\"continuebutton\" style=\"display: none;\">CONTINUE</button>";
            response += "</div><div style=\"text-align: center; margin-top: 20px;\">";
            response += "<button name=\"cancel\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk2/order/?codes=" + urlEncode(imgcodes) + "'\" id=\"cancelbutton\" style=\"display: inline-block;\">CANCEL</button>";
            response += "</div>";
        response += "</div>";
        response+="<script>$(document).ready(function() {kimage2(" + firstid + ")});</script>";
        // Shows the package title and its formatted price under the slots.
        response+="<div class=\"kioskpackageinfo2\">"+tkp.title+": "+formatter.format(tkp.price)+"</div>";
        return response;
    }

    /*

    This method adds a product to the Kiosk cart as a package of one.
    
    */
    private static String addProductToCart(String packagecode, Request request){

        // The product is looked up by code in the products folder, ignoring case. An unknown code
        // returns error text, which go still follows with the redirect to the cart.
        TEPKioskPackage tkp = getKioskProductFromCode(packagecode);
        if (tkp == null) return "Error Finding Package!";
        // The PRD-prefixed id names the cart file, for example PRD4821.xml.
        tkp.id = "PRD" + CFile.getRandomNumber();

        // Get the product item, then clear the items after that
        TEPKioskPackageItem productItem = tkp.items.get(0);
        TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
        tkp.items.clear();
        tkpi.id = "ITM" + CFile.getRandomNumber();
        tkpi.code = productItem.code;
        tkpi.quantity = 1;
        tkpi.name = productItem.name;
        tkp.items.addElement(tkpi);

        // The cart folder is KIOSK_CART followed by the client's remote address, which keeps carts
        // separate per client.
        String saveFolder = Config.KIOSK_CART + CNetwork.getRemotedAddress(request);
        CXml.saveDataFile(saveFolder + File.separator + tkp.id + ".xml",CXml.generateKioskPackagetXML(tkp, CNetwork.getRemotedAddress(request)));
        return "";
    }
    
    /*
    This method adds a package to the Kiosk cart.
    
    */
    private static String addToCart(String packagecode, Request request, boolean acb){
        // The items query holds the customer's picks as semicolon-separated entries of
        // code,imageURL,name. For example, "P1,/images/image/a.jpg?filename=a.jpg,Print" gives
        // code P1, imgpath from getVariable for filename on that URL, and name Print. Each entry
        // needs three comma-separated parts, and a missing items parameter makes split throw.
        String itemstoadd = CNetwork.getQuery("items", request);
        TEPKioskPackage tkp = getKioskPackageFromCode(packagecode,acb);
        if(tkp==null) return "Error Finding Package!";
        // The package's template item list is replaced, so only the selected items are saved, each
        // with quantity 1.
        tkp.items = new DefaultListModel<>();
        tkp.id = "PKG"+CFile.getRandomNumber();
        // imgcode is the first of the codes; saveXMLPrintFiles later copies it into every print
        // and fulfillment file.
        tkp.imgcode = CProducts.firstCode(CNetwork.getQuery("codes",request));
        String[] items = itemstoadd.split(";");
        for (String item : items) {
            String[] parts = item.split(",");
            String imgurl = parts[1];
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = "ITM" + CFile.getRandomNumber();
            tkpi.code = parts[0];
            tkpi.imgpath = CNetwork.getVariable("filename",imgurl);
            tkpi.quantity = 1;
            tkpi.name = parts[2];
            tkp.items.addElement(tkpi);
        }
        // The full image list is stored with the package, and with searchtoday on, today's folder
        // is stored as its search base.
        tkp.images = getImageList(CNetwork.getQuery("codes",request));
        String saveFolder = Config.KIOSK_CART+CNetwork.getRemotedAddress(request);
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            tkp.searchBase = CFile.currentDateFolder() + File.separator; //Limit the search base to today's folder
        }
        
        
        // Saved in the client's cart folder as the PKG id plus .xml.
        CXml.saveDataFile(saveFolder+File.separator + tkp.id+".xml", CXml.generateKioskPackagetXML(tkp,CNetwork.getRemotedAddress(request)));
        
        return "";
    }
    
    /*
    
    This method gets the package details from the package code. This will return the details to display in the cart.
    
    */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode){
        // Looks only in the regular package list.
        return getKioskPackageFromCode(pcode,false);
    }
    
    /*
    
    This method retrieves the package details from the package code. The details are displayed in the cart.
    
    */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode,boolean alacart){
        TEPKioskPackage tkp = null;
        
        // Returns the first package whose code matches, ignoring case, or null when the list is
        // empty or nothing matches; a null pcode never matches.
        DefaultListModel packages = alacart?CProducts.getKioskAlaCart():CProducts.getKioskPackages();
        if(packages.size()<1) return null;
        for(int i=0;i<packages.size();i++){
            tkp = (TEPKioskPackage)packages.get(i);
            if(tkp.code.equalsIgnoreCase(pcode)) return tkp;
        }
        return null;
    }

    /*

    This method retrieves the product details from the product code.

    */
    private static TEPKioskPackage getKioskProductFromCode(String pcode) {
        TEPKioskPackage tkp = null;

        // Same matching as the package lookup, but over the products folder.
        DefaultListModel packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);
        if (packages.size() < 1) return null;
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            if (tkp.code.equalsIgnoreCase(pcode)) return tkp;
        }
        return null;
    }
    
    /*
    
    This method gets the items from the cart. It checks the directory and calls the method to format the cart and display.
    */
    private static String getCart(Request request,String imagecodes){
        // Renders the cart screen variant, without receipt headings.
        return getCart(request,imagecodes,false);
    }
    
    private static String getCart(Request request,String imagecodes,boolean receipt){
        String response = "";
        // Every .xml file in the client's cart folder is parsed into a package, and other files
        // are ignored; the order follows what getFolderContents returns.
        String cartFolder = Config.KIOSK_CART+CNetwork.getRemotedAddress(request)+File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel cartItems = new DefaultListModel<>();
        for(int i=0;i<dlm.size();i++){
            if(dlm.get(i).toString().trim().endsWith(".xml")){
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i).toString()).trim());
                cartItems.addElement(tkp);
            }
        }
        
        response+=formatCart(cartItems,imagecodes,receipt);
        
        return response;
    }
    
    /*    
    This method returns a html encoded string to display the receipt.
    */
    private static String getReceipt(Request request,String imagecodes){
        String response = "";
        // Reads the cart exactly as getCart does, but formats it as a printable receipt.
        String cartFolder = Config.KIOSK_CART+CNetwork.getRemotedAddress(request)+File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel cartItems = new DefaultListModel<>();
        for(int i=0;i<dlm.size();i++){
            if(dlm.get(i).toString().trim().endsWith(".xml")){
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i).toString()).trim());
                cartItems.addElement(tkp);
            }
        }        
        response+=formatReceipt(cartItems,imagecodes);        
        return response;
    }
    
    private static String formatCart(DefaultListModel cartItems,String imagecodes){
        // Delegates with the receipt flag off.
        return formatCart(cartItems,imagecodes,false);
    }
    
    /*
    
    This method returns a html encoded string to display the cart items.
    
    */
    private static String formatCart(DefaultListModel cartItems,String imagecodes,boolean receipt){
        String response = "";
        double total = 0D;
        // The receipt variant replaces the cart banner with a heading and an order line and leaves
        // out the CONFIRM ORDER button.
        if(receipt){
            response+="<div class=\"receipttitle\">Bring your receipt to the Sales Counter.</div>";
            response += "<div class=\"ordernumber\">Order Number - 12345</div>";
        } else response+="<div><img src=\"/images/YourCart_banner.png\"></div>";
        response+="<div class='kioskCartHeader'>";
        response+="<div class='kioskCartItemIcon'>Item</div>";
        response+="<div class='kiosk2CartDescription'>&nbsp;</div>";
        response+="<div class='kiosk2CartQuantity'>Quantity</div>";
        response+="<div class='kioskCartPrice'>Price</div>";
        response+="</div>";
        if(cartItems.size()>0){
            for(int ci=0;ci<cartItems.size();ci++){
                TEPKioskPackage cartItem = (TEPKioskPackage)cartItems.get(ci);
                response+="<div class='kioskCartLine'>";
                    response+="<div class='kiosk2CartDescription'>"+cartItem.title+"</div>";
                    response+="<div class='kioskCartItemIcon'>&nbsp;</div>";
                    response+="<div class='kiosk2CartQuantity'>&nbsp;</div>";
                    response+="<div class='kioskCartPrice'>"+formatter.format(cartItem.price)+"</div>";
                response+="</div>";
                
                // The total adds only each package's price; item quantities are shown but do not
                // change it.
                total+=cartItem.price;
                if(cartItem.items.size()>0){
                    for(int i=0;i<cartItem.items.size();i++){
                        TEPKioskPackageItem tkpi = cartItem.items.get(i);
                        response+="<div class='kioskCartItem'>";
                            response+="<div class='kioskCartItemIcon'>";
                                // Items whose image path has at least four characters show that
                                // image; others fall back to the package icon under kiosk
                                // products.
                                if(tkpi.imgpath!=null && tkpi.imgpath.length()>=4) response+="<img style=\"image-orientation: from-image\" src=\"/images/image/" + tkpi.imgpath + "?filename="+tkpi.imgpath+"\" class=\"kioskcartimgs\">";
                                else response+="<img style=\"image-orientation: from-image\" src=\"/images/kiosk/?path=products/"+cartItem.icon+"\" class=\"kioskcartimgs\">";
                            response += "</div>";
                            response += "<div class='kiosk2CartDescription'>" + tkpi.name + "</div>";
                            response += "<div class='kiosk2CartQuantity'>" + tkpi.quantity + "</div>";
                            response+="<div class='kioskCartPrice'>&nbsp;</div>";
                        response+="</div>";
                    }
                }
            }
        } else { //Empty
            response+="<div class='kioskCartLine'>";
                response+="<div class='kioskCartItemIcon'>&nbsp;</div>";
                response+="<div class='kiosk2CartDescription'>Cart is Empty</div>";
                response+="<div class='kiosk2CartQuantity'>&nbsp;</div>";
                response+="<div class='kioskCartPrice'>&nbsp;</div>";    
            response+="</div>";
        }
        // salestax is a percentage: with 8.25 and a total of 20.00, tax is 0.0825 * 20 = 1.65 and
        // the total shown becomes 21.65. Any value other than "Not Set!" must parse as a number,
        // or parseDouble throws.
        if(!CPrefs.getStringPref("salestax").equalsIgnoreCase("Not Set!")){
            double taxrate = Double.parseDouble(CPrefs.getStringPref("salestax"));
            double tax = (taxrate/100)*total;
            response += "<div class='kioskCartLine'>";
            response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
            response += "<div class='kiosk2CartDescription'>&nbsp;</div>";
            response += "<div class='kiosk2CartQuantity'>Tax ("+CPrefs.getStringPref("salestax")+"%):</div>";
            response += "<div class='kioskCartPrice'>" + formatter.format(tax) + "</div>";
            response += "</div>";
            total += tax;
        }
        response+="<div class='kioskCartLine'>";
        response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response += "<div class='kiosk2CartDescription'>&nbsp;</div>";
        response += "<div class='kiosk2CartQuantity'>Total:</div>";
        response+="<div class='kioskCartPrice'>"+formatter.format(total)+"</div>";
        response+="</div>";
        // CONFIRM ORDER goes to the receipt action with the codes.
        response += ((!receipt)?"<div class=\"kioskNextButton\" onclick=\"window.location='/kiosk2/receipt/?codes=" + urlEncode(imagecodes) + "'\">CONFIRM ORDER</div>":"");
        return response;
    }
    
    /*
    
    This method returns a html encoded string to format the receipt.
    
    */
    private static String formatReceipt(DefaultListModel cartItems,String imagecodes){
        String response = "";
        double total = 0D;
        // The order number is the first image code, HTML-escaped. An empty codes string gives an
        // empty number, and null makes split throw.
        String[] codes = imagecodes.split(",");
        response += "<div class='rcptTitle'>Bring your receipt to the Sales Counter.</div>";
        response += "<div class='rcptTitle'>Order Number: "+htmlEncode(codes[0])+"</div>";
        response+="<div>&nbsp;</div>";
        response += "<div class='rcptRow rcptBorderBottom'>";
        response += "<div class='rcptDescription'>Item</div>";
        response += "<div class='rcptQuantity'>Qty</div>";
        response += "<div class='rcptPrice'>Price</div>";
        response += "</div>";
        if(cartItems.size()>0){
            for(int ci=0;ci<cartItems.size();ci++){
                TEPKioskPackage cartItem = (TEPKioskPackage)cartItems.get(ci);
                response+="<div class='rcptRow rcptln'>";
                response += "<div class='rcptDescription'>" + cartItem.title + "</div>";
                response+="<div class='rcptQuantity'>&nbsp;</div>";
                response+="<div class='rcptPrice'>"+formatter.format(cartItem.price)+"</div>";
                response+="</div>";
                
                // The total is summed as in formatCart, but no tax is added, which the fine print
                // below states.
                total+=cartItem.price;
                if(cartItem.items.size()>0){
                    for(int i=0;i<cartItem.items.size();i++){
                        TEPKioskPackageItem tkpi = cartItem.items.get(i);
                        response += "<div class='rcptRow rcptbrk'>";
                        response += "<div class='rcptItem'>" + tkpi.name + "</div>";
                        response += "<div class='rcptQuantity'>" + tkpi.quantity + "</div>";
                        response += "</div>";
                                    
                        response += "<div class='rcptRow'>";
                        // A second row under each item prints that item's image path.
                        response += "<div class='rcptItem'>" + tkpi.imgpath + "</div>";
                        response += "</div>";
                        
                    }
                }
            }
        } else { //Empty
            response+="<div class='kioskCartLine'>";
                response+="<div class='kioskCartItemIcon'>&nbsp;</div>";
                response+="<div class='kioskCartDescription'>Cart is Empty</div>";
                response+="<div class='kioskCartQuantity'>&nbsp;</div>";
                response+="<div class='kioskCartPrice'>&nbsp;</div>";
                response+="<div class='kioskCartAction'>&nbsp;</div>";
            response+="</div>";
        }
        
        response += "<div class='rcptRow rcptBorderTop'>";
        response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response += "<div class='rcptDescription' style='text-align: right;'>Total*:</div>";
        response += "<div class='rcptQuantity'>&nbsp;</div>";
        response += "<div class='rcptPrice'>" + formatter.format(total) + "</div>";
        response += "</div>";
        response += "<div class='rcptFinePrint'>*Excludes tax and shipping where applicable</div>";
        return response;
    }
    
    /*
    
    This method deletes all the items from the cart. It navigates the cart directory and removes all items found in the cart.
    
    */
    private static void deleteCart(Request request){
        // Removes every file in this client's cart folder.
        CFile.deleteFolderContents(Config.KIOSK_CART+CNetwork.getRemotedAddress(request)+File.separator);
    }

    /*
    
    This method navigates the cart directory to the specified folder and locates the item of a particular package. Once found, the item is deleted from the cart.
    
    */
    private static void deleteCartPackage(Request request,String packageid){
        // Removes one package by id, matching the id.xml name that addToCart and addProductToCart
        // write.
        CFile.deleteFile(Config.KIOSK_CART+CNetwork.getRemotedAddress(request)+File.separator+packageid+".xml");
    }
    
    /*
    
    This method places the order to be printed in the print folder.
    
    */
    private static void savePrints(Request request) {
        // Each .xml cart file's raw text is passed to saveXMLPrintFiles; emptying the cart is left
        // to the caller.
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemotedAddress(request) + File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).toString().trim().endsWith(".xml")) {
                saveXMLPrintFiles(CFile.getFileContents(dlm.get(i).toString()));
            }
        }
    }

    /*
    
    This method gets the metadata required to fulfill the order and writes the information to the XML file.
    
    */
    private static void saveXMLPrintFiles(String rawxml) {
        // Walks the data nodes inside the items node by index, stopping when a lookup returns null
        // or a string of one character or less.
        int itemnumber = 0;
        String itemsfield = CXml.parseXMLNode(rawxml, "items", 0);
        String datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
        String allimagesfield = CXml.parseXMLNode(rawxml, "allimages", 0);
        while (datafield != null && datafield.length() > 1) {
            // Each data node becomes a standalone XML document by prepending a declaration, so it
            // can be saved as its own file.
            datafield = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n" + datafield;
            String id = CXml.parseXMLString(datafield, "printid", 0);
            String savepath;
            // A node with an imagepath goes to the prints folder, and one without goes to the
            // fulfillment folder; in both cases the file is named by its printid.
            if (CXml.parseXMLString(datafield, "imagepath", 0) != null) {
                savepath = Config.DEFAULT_PRINTS_FOLDER + File.separator + id + ".xml"; // It has an image, so it's a print order
            } else {
                savepath = Config.DEFAULT_FULFILLMENT_FOLDER + File.separator + id + ".xml"; // It has no image, so it's a fulfillment
            }
            // Every saved file also gets the package's allimages nodes and its imgcode, which ties
            // the order back to the customer's code.
            datafield = CXml.addNodes(datafield, CXml.getXMLDocument(allimagesfield));
            datafield = CXml.updateXMLFile(datafield, "imgcode", 0, CXml.parseXMLString(rawxml, "imgcode", 0));
            CXml.saveDataFile(savepath, datafield);
            itemnumber++;
            datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
        }
    }

    /*
    
    This method returns a script that starts the kiosk timeout.
    
    */
    private static String setTimeout(String timeout){
        // The timeout value is inserted verbatim as the startKioskTimeout argument.
        return "<script type=\"text/JavaScript\">startKioskTimeout("+timeout+");</script>";
    }

    private static String urlEncode(String value) {
        // Null gives an empty string. UTF-8 form encoding turns spaces into + and commas into %2C,
        // so "A1,B2" becomes "A1%2CB2".
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
            return "";
        }
    }

    private static String htmlEncode(String value) {
        if (value == null) return "";
        // Replaces the five HTML-special characters with entities, so <b> becomes &lt;b&gt;; null
        // gives an empty string.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String jsEncode(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ',' || c == '-' || c == '_' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
