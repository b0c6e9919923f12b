package uk.co.galnorio.dfu;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is for parsing a DFU XML file holding version numbers, device models,
 * the Base64 encoded firmware and its checksum.
 *
 */
@SuppressWarnings("WeakerAccess")
class DFUXML {

    private static String TAG = "DFUXML";

    private String rawBase64Firmware;

    private XmlPullParser mPullParser;

    private String mMajorVersion;
    private String mMinorVersion;
    private List<String> mDeviceModels;

    private Document xmlFile;

    /**
     * Constructor, setting up field initial values and parser.
     *
     * @throws XmlPullParserException       If pull parser fails to initialise
     * @throws ParserConfigurationException If document builder fails to initialise
     * @throws IOException                  If input stream is invalid
     * @throws SAXException                 If an error is encountered when building the document
     */
    DFUXML(InputStream raw_xml_file) throws XmlPullParserException,
            ParserConfigurationException, IOException, SAXException {
        mPullParser = XmlPullParserFactory.newInstance().newPullParser();

        mDeviceModels = new ArrayList<>();

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

        try {
            xmlFile = documentBuilder.parse(raw_xml_file);
        } finally {
            raw_xml_file.close();
        }
    }

    /**
     * Parse the XML file.
     * Fills in the version numbers, the device models for which the update is intended
     * and the Base64 encoded firmware.
     *
     * @return Whether the parsing was successful
     */
    boolean parse() {
        try {
            mMajorVersion = xmlFile.getElementsByTagName("major").item(0).getTextContent();
            mMinorVersion = xmlFile.getElementsByTagName("minor").item(0).getTextContent();

            Log.d(TAG, String.format("Major = %s, minor = %s", mMajorVersion, mMinorVersion));

            for (int i = 0; i < xmlFile.getElementsByTagName("device").getLength(); i++) {
                String modelNumber = xmlFile.getElementsByTagName("device").item(i).getTextContent();

                Log.d(TAG, "Model detected: " + modelNumber);
                mDeviceModels.add(modelNumber);
            }

            rawBase64Firmware = xmlFile.getElementsByTagName("firmware").item(0).getTextContent();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    String getFirmware() {
        return new String(Base64.decode(rawBase64Firmware, Base64.NO_WRAP));
    }

    String[] getModelNumbers() {
        return mDeviceModels.toArray(new String[mDeviceModels.size()]);
    }

    String getMinorVersion() {
        return mMinorVersion;
    }

    String getMajorVersion() {
        return mMajorVersion;
    }

    /**
     * Check that the hash of the Base64 encoded firmware matches the hash given in the XML file
     */
    boolean verifyChecksum() throws Exception {
        String checksumString = xmlFile.getElementsByTagName("checksum").item(0).getTextContent().toLowerCase();

        String base64Firmware = xmlFile.getElementsByTagName("firmware").item(0).getTextContent();

        MessageDigest md = MessageDigest.getInstance("SHA-512");

        byte[] digest = md.digest(base64Firmware.getBytes());

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        Log.e(TAG, "verifyChecksum() generated " + sb);

        return checksumString.equals(sb.toString().toLowerCase());
    }
}
