package uk.co.galnorio.dfu;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks and parses the DFU XML, then turns the firmware text into a map from hex address strings
 * to byte values.
 */
class DFUParser {

    DFUXML xmlParser;
    private Handler mUIHandler;
    String[] fileModels;
    private DFU.DFUCallbacks callback;

    //parsing variables
    private String currentAddress = "";
    /**
     * This parse state is never reset, so every parse() call adds to the same map.
     */
    private int blockReading = -1;
    private boolean read = false;
    private List<Integer> bytes = new ArrayList<>();
    private HashMap<String,List<Integer>> dataMap = new HashMap<>();
    private  DFUProgress progress = new DFUProgress();

    /**
     * creates the parser for the given xml file
     *
     * @param dataStream inputStream for the xml file
     * @param uiHandler uiHandler
     * @throws XmlPullParserException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    DFUParser(InputStream dataStream, Handler uiHandler) throws XmlPullParserException, IOException, SAXException, ParserConfigurationException {
        mUIHandler = uiHandler;
        xmlParser = new DFUXML(dataStream);
    }

    /**
     *  verifyChecksum, checks whether the received checksum is equal to what's generated
     *  from bytes. If one is invalid then return a Callback for checksum error
     *
     * @return boolean whether the checksum is valid and the xml was parsed
     */
    boolean parseXML(){
        // success is true only when the checksum matches and DFUXML.parse() succeeds. Any
        // exception gives false. The posted task reports only the checksum failure.
        try {

            final boolean checksumError;
            boolean success = false;
            if (xmlParser.verifyChecksum()) {
                success = xmlParser.parse();
                fileModels = xmlParser.getModelNumbers();
                checksumError = false;
            }else{
                checksumError = true;
            }
            mUIHandler.post(new Runnable() {
                public void run() {
                    if (checksumError && callback != null)
                        callback.onUpdateCompleted(false, "File Checksum Error");
                }
            });

            return success;

        }catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * this function parses the firmware to bytes.
     *
     * only the lines of the requested block are read
     * the code stores this data in a Map
     *
     * @param dfuBlock block to read, 0 for block 1 and 1 for block 2
     * @return boolean always true
     */
    boolean parse(int dfuBlock){
        updateState(DFUProgress.DFUState.PARSING, 0, 0);
        // Lines "#BLOCK1", "#BLOCK2" and "#END" mark the blocks, and other "#" lines are ignored.
        // Inside a block, "@addr" starts a segment and other lines are space-separated hex bytes.
        Scanner sc = new Scanner(xmlParser.getFirmware());
        while (sc.hasNextLine()) {
            String current = sc.nextLine();
            if (current.startsWith("#")) {
                switch (current) {
                    case "#BLOCK1":
                        blockReading = 0;
                        read = true;
                        break;
                    case "#BLOCK2":
                        blockReading = 1;
                        read = true;
                        break;
                    case "#END":
                        read = false;
                        break;
                }
            }else{
                if(read) {
                    // dfuBlock 0 reads #BLOCK1 and dfuBlock 1 reads #BLOCK2.
                    if (blockReading == dfuBlock) {
                        switch (blockReading) {
                            case 0:
                                parseBlock1Line(current);
                                break;
                            case 1:
                                parseBlock2Line(current);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // A segment is only stored when the next "@" line arrives, so the last one is stored here.
        // If no "@" line was read, the bytes go under the key "".
        dataMap.put(currentAddress, bytes);

        return true;
    }

    /**
     * reads line by line the xml asset data and parses according to block 2 data format.
     *
     * @param current
     */
    private void parseBlock2Line(String current) {
        if(current.startsWith("@")){
            if(currentAddress.equals("")) {
                currentAddress = current.replace("@", "").trim();
            }else {
                dataMap.put(currentAddress, bytes);
                bytes = new ArrayList<>();
                if(!current.startsWith("@FE")) {
                    currentAddress = current.replace("@", "").trim();
                }else{
                    // The "FE" prefix becomes "13F", so "@FE00" is stored as "13F00" and lands
                    // above 0x10000.
                    currentAddress = current.replace("@FE", "13F").trim();
                }
            }
        }else {
            for (String lineSplitItem :current.split(" ")) {
                // Every token must be hex; a blank data line splits to "" and throws
                // NumberFormatException.
                bytes.add(Integer.parseInt(lineSplitItem, 16));
            }
        }
    }

    /**
     * reads line by line the xml asset data and parses according to block 1 data format.
     *
     * @param current
     */
    private void parseBlock1Line(String current) {
        if(current.startsWith("@")){
            if(currentAddress.equals("")) {
                currentAddress = current.replace("@", "").trim();
            }else {
                dataMap.put(currentAddress, bytes);
                bytes = new ArrayList<>();
                currentAddress = current.replace("@", "").trim();
            }
        }else {
            for (String lineSplitItem :current.split(" ")) {
                bytes.add(Integer.parseInt(lineSplitItem.trim(), 16));
            }
        }
    }


    /**
     * return a HashMap of bytes separated by addresses
     */
    HashMap<String, List<Integer>> getDatamap() {
        // Returns the live map, not a copy.
        return dataMap;
    }

    /**
     * returns a string representation of the Major and Minor version from xml file
     * should be separated by . with no spaces
     *
     * @return a String containing the major and minor version no.
     */
    String getVersion() {
        return xmlParser.getMajorVersion() + "." + xmlParser.getMinorVersion();
    }

    void setCallback(DFU.DFUCallbacks callback) { this.callback = callback; }

    /**
     * updates the progress of the parser
     *
     * @param state state e.g. erasing, parsing etc...
     * @param percentStateProgress percent progress of current state
     * @param percentOverallProgress percent progress of current dfu
     */
    private void updateState(DFUProgress.DFUState state, int percentStateProgress, int percentOverallProgress) {
        progress.setState(state);
        progress.setPercentStateComplete(percentStateProgress);
        progress.setPercentOverallComplete(percentOverallProgress);
        mUIHandler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onUpdateStateChange(progress);
            }
        });
    }

    public String getMinorVersion() {
        return xmlParser.getMinorVersion();
    }


    public String getMajorVersion() {
        return xmlParser.getMajorVersion();
    }
}
