/*
 * Builds the byte packets for a firmware update, sends them over one GATT characteristic, and
 * decodes the device's replies. getPacketID reads an info reply that records the current block and
 * the device revision. generate then parses the firmware for the block chosen from that value and
 * splits it into 20-byte write packets. It also prefills address maps with 0xFF to compute CRC-16
 * values and queues erase packets. sendErase and sendData each send one queued packet per call,
 * retry resends the last one, and rebootDevice sends the restart command with the sizes and CRCs
 * for the same block choice.
 */
package uk.co.galnorio.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class DFUPackets {

    final static int PACKET_ID_ERROR = 0;
    final static int PACKET_ID_DFU = 1;
    final static int PACKET_ID_INFO = 2;

    private final static byte[] COMMAND_GETINFO = new byte[] { (byte) 0xF1, (byte) 0xF0 };
    private final static byte[] COMMAND_DFU = new byte[] { (byte) 0xF0, (byte) 0xF0 };
    private final static byte[] COMMAND_KEY = new byte[] { (byte) 0xED, (byte) 0xFE };
    private final static byte[] COMMAND_RESTART = new byte[] { (byte) 0xF2, (byte) 0xF0 };
    static final UUID SERVICE_COMMAND = UUID.fromString("45544942-4c55-4554-4845-524db87ad705");

    /**
     * Low bits of byte 4 of each packet, used as the word count of a full 12-byte payload, which
     * holds six 2-byte words.
     */
    private final byte COMMAND_ALL_BYTES = 0x6;
    /**
     * ORed into byte 4 to mark an erase packet, giving 0x16 together with COMMAND_ALL_BYTES.
     */
    private final byte COMMAND_ERASE = 0x10;
    private final byte ZERO = 0x00;
    /**
     * Payload of every erase packet: twelve 0xFF bytes.
     */
    private final byte[] PACKET_BLANK = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
    private String deviceModel;
    /**
     * Stays -1 until an info reply sets it. generate and rebootDevice treat only 0 as selecting
     * block 1, so any other value, including -1, selects block 0.
     */
    private int mCurrentBlock = -1;
    private byte mDeviceRevisionMajor;
    private byte mDeviceRevisionMinor;
    private BluetoothGatt mGatt;
    private BluetoothGattService mPrivateService;
    /**
     * Recorded by sendValue so retry can resend it; null until the first write.
     */
    private byte[] mLastPacket;
    private int crcCode0 = 0;
    private int crcCode11 = 0;
    private int crcCode12 = 0;

    private int programSize = 0;
    private int eraseSize = 0;

    /**
     * Address-to-byte maps for each block's range. They are prefilled with 0xFF before data is
     * written, so the CRC sees 0xFF wherever the firmware has no byte.
     */
    private HashMap<Long, Integer> codeBlock0 = new HashMap<>();
    private HashMap<Long, Integer> codeBlock11 = new HashMap<>();
    private HashMap<Long, Integer> codeBlock12 = new HashMap<>();

    /**
     * Queues of ready 20-byte packets, consumed from the front by sendData and sendErase.
     */
    private List<byte[]> dataList = new ArrayList<>();
    private List<byte[]> eraseList = new ArrayList<>();

    DFUPackets(BluetoothGatt gatt, BluetoothGattService service) {
        mGatt = gatt;
        mPrivateService = service;
    }

    /**
     * A null value is ignored, so retry before any write sends nothing. The value is recorded
     * whatever writeCharacteristic returns.
     */
    private void sendValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) { return; }
        characteristic.setValue(value);
        mGatt.writeCharacteristic(characteristic);
        mLastPacket = value;
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0xFFFF over every address from 0x4800 to
     * 0xC3FF inclusive, feeding each byte most significant bit first. Every address must already
     * be in codeBlock0, which generateCRCBlock0 ensures by prefilling; otherwise unboxing the
     * missing value throws.
     */
    private int crcBlock0() {
        int crc = 0xFFFF;
        for (long x = 0x4800; x <= 0xC3FF; x++) {
            int c = codeBlock0.get(x);
            for (int y = 0; y < 8; y++) {
                int bit = (c >> (7-y) & 1) == 1? 1 : 0;
                int c15 = (crc >> 15 & 1) == 1? 1 : 0;
                // The shift pushes bits past bit 15 of the int, and the final mask removes them.
                crc <<= 1;
                if((bit ^ c15) != 0) crc ^= 0x1021;
            }
        }
        return crc &= 0xffff;
    }

    /**
     * Same CRC over codeBlock11 from 0xC400 to 0xFE00 inclusive.
     */
    private int crcBlock11() {
        int crc = 0xFFFF;
        for (long x = 0xC400; x <= 0xFE00; x++) {
            int c = codeBlock11.get(x);
            for (int y = 0; y < 8; y++) {
                int bit = (c >> (7-y) & 1) == 1? 1 : 0;
                int c15 = (crc >> 15 & 1) == 1? 1 : 0;
                crc <<= 1;
                if((bit ^ c15) != 0) crc ^= 0x1021;
            }
        }
        return crc &= 0xffff;
    }

    /**
     * Same CRC over codeBlock12 from 0x10000 to 0x14000 inclusive.
     */
    private int crcBlock12() {
        int crc = 0xFFFF;
        for (long x = 0x10000; x <= 0x14000; x++) {
            int c = codeBlock12.get(x);
            for (int y = 0; y < 8; y++) {
                int bit = (c >> (7-y) & 1) == 1? 1 : 0;
                int c15 = (crc >> 15 & 1) == 1? 1 : 0;
                crc <<= 1;
                if((bit ^ c15) != 0) crc ^= 0x1021;
            }
        }
        return crc &= 0xffff;
    }

    /**
     * The parser's map must hold the key "4800", which is laid down from 0x4800. Other entries are
     * then written at the address decoded from their hex key, over the 0xFF prefill.
     */
    private void generateCRCBlock0(DFUParser parser) {

        long pos = 0x4800;

        for (long x = 0x4800; x <= 0xc3ff; x++) {
            codeBlock0.put(x, 0xFF);
        }

        for (int i : parser.getDatamap().get("4800")) {
            codeBlock0.put(pos, i);
            pos++;
        }

        for (Map.Entry<String, List<Integer>> entry : parser.getDatamap().entrySet()) {
            if (!entry.getKey().equals("0x4800")) {
                pos = Long.decode("0x" + entry.getKey().toLowerCase());
                for (int i : entry.getValue()) {
                    codeBlock0.put(pos, i);
                    pos++;
                }
            }
        }

        crcCode0 = crcBlock0();

    }

    /**
     * The parser's map must hold the keys "C400" and "10000", which start the two maps. Both maps
     * must be prefilled before either CRC runs.
     */
    private void generateCRCBlock1(DFUParser parser) {

        long pos = 0xc400;
        long pos2 = 0x10000;

        for (long x = 0xc400; x <= 0xfe00; x++) {
            codeBlock11.put(x, 0xFF);
        }
        for (long x = 0x10000; x <= 0x14000; x++) {
            codeBlock12.put(x, 0xFF);
        }

        for (int i : parser.getDatamap().get("C400")) {
            codeBlock11.put(pos, i);
            pos++;
        }

        for (int i : parser.getDatamap().get("10000")) {
            codeBlock12.put(pos2, i);
            pos2++;
        }

        for (Map.Entry<String, List<Integer>> entry : parser.getDatamap().entrySet()) {
            if (!entry.getKey().equals("C400") && !entry.getKey().equals("10000")) {
                pos = Long.decode("0x" + entry.getKey().toLowerCase());
                // Entries below 0x10000 go to codeBlock11 and the rest to codeBlock12; for
                // example, key "D000" lands at 0xD000 in codeBlock11.
                if(pos < 0x10000){
                    for (int i : entry.getValue()) {
                        codeBlock11.put(pos, i);
                        pos++;
                    }
                }else{
                    for (int i : entry.getValue()) {
                        codeBlock12.put(pos, i);
                        pos++;
                    }
                }
            }
        }

        crcCode11 = crcBlock11();
        crcCode12 = crcBlock12();
    }


    void sendGetInfo() {
        sendValue(mPrivateService.getCharacteristic(SERVICE_COMMAND), COMMAND_GETINFO);

    }

    /**
     * this gets the Packet id of the packet received
     *  PACKET_ID_DFU = 1;
     *  PACKET_ID_INFO = 2;
     *  PACKET_ID_ERROR = 0;
     *  unknown packets return -1
     * @param characteristic the characteristic holding the received value
     * @return int packetID
     */
    int getPacketID(BluetoothGattCharacteristic characteristic) {

        byte[] value = characteristic.getValue();
        // Replies shorter than two bytes cannot be matched by the two-byte checks below.
        if (value.length < 2) {
            Log.e("DFUPackets", "unrecognised SERVICE_COMMAND: " + Arrays.toString(value));
            return -1;
        }

        // toHexString of a positive byte has no padding, so this matches leading bytes 0x01 0x0F
        // in a reply of exactly five bytes.
        if (Integer.toHexString(value[0]).equals("1") && Integer.toHexString(value[1]).equals("f") && value.length == 5) {
            // Packet ID 2, info packet
            mCurrentBlock = value[2];
            mDeviceRevisionMajor = value[3];
            mDeviceRevisionMinor = value[4];
            return PACKET_ID_INFO;
        }

        // Both leading bytes are 0x0F.
        if (value[0] == value[1] && value[0] == (byte) 0x0F) {
            // Packet ID 1, data send enable
            return PACKET_ID_DFU;
        }

        // Leading bytes 0x02 0x0F, with any length of two bytes or more.
        if (Integer.toHexString(value[0]).equals("2") && Integer.toHexString(value[1]).equals("f")) {
            // Packet ID 0, error packet
            return PACKET_ID_ERROR;
        }

        return -1;
    }


    /**
     * this generates the data and checksum packets from the xml file
     *
     * once the file is accepted for the device model the parse callback is posted on the main thread
     *
     * @param mParser instance of DFUParser
     * @param callbacks instance of DFUCallbacks
     * @param uiHandler instance of UI Handler
     * @return whether the packets were generated
     */
    boolean generate(final DFUParser mParser, final DFU.DFUCallbacks callbacks, Handler uiHandler) {

        boolean blk1 = false;

        // Only a current block of 0 selects block 1. The initial -1 selects block 0, so an info
        // reply should be decoded before this call.
        if(mCurrentBlock == 0){blk1 = true; }

        if (mParser.parseXML()) {
            mParser.parse(blk1 ? 1 : 0);

            // deviceModel comes from setDeviceModel. If the file lists no matching model, the
            // unsupported-file callback is posted and false is returned.
            if(mParser.fileModels != null && Arrays.asList(mParser.fileModels).contains(deviceModel)) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (callbacks != null) callbacks.onFileParseComplete(true, mParser.getVersion(), null);
                    }
                });


                // Every parsed entry becomes data packets, because the parser kept only the lines
                // of the requested block.
                for (Map.Entry<String, List<Integer>> entry : mParser.getDatamap().entrySet()) {
                    generateDataPacket(entry);
                }

                if(!blk1){
                    generateCRCBlock0(mParser);
                }else{
                    generateCRCBlock1(mParser);
                }

                generateErasePackets(blk1);

                // These totals are the denominators of the progress percentages.
                eraseSize = eraseList.size();
                programSize = dataList.size();


            }else{
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (callbacks != null) callbacks.onUpdateCompleted(false, "The DFU file is not supported with this device");
                    }
                });
                return false;
            }
            return true;
        }
        return false;
    }

    private void generateErasePackets(boolean block1) {
        if(!block1){
            // Block 0 gets one erase packet per 0x200 step: 0x4800, 0x4A00, up to 0xC200, which
            // makes 62 packets.
            for (long x = 0x4800; x < 0xC3FF; x += 0x200) {
                eraseList.add(createPacket(x, PACKET_BLANK, true, COMMAND_ALL_BYTES));
            }
        }if(block1){
            // Block 1 erases from 0xC400 to 0xFC00 (29 packets), then from 0x10000 to 0x13E00 (32
            // packets).
            for (long x = 0xC400; x < 0xFDFF; x += 0x200) {
                    eraseList.add(createPacket(x, PACKET_BLANK, true, COMMAND_ALL_BYTES));
            }
            for (long x = 0x10000; x < 0x13FFF; x += 0x200) {
                eraseList.add(createPacket(x, PACKET_BLANK, true, COMMAND_ALL_BYTES));
            }
        }
    }

    /**
     * Splits one entry into 12-byte payloads at consecutive addresses, with the key parsed as hex.
     * For example, 30 bytes at 0x4800 give full packets at 0x4800 and 0x480C, then 6 bytes at
     * 0x4818 with size 3; the unused payload bytes stay 0.
     */
    private void generateDataPacket(Map.Entry<String, List<Integer>> entry) {

        long address = Long.parseLong(entry.getKey(), 16);
        byte[] dataBytes = new byte[12];
        int p = 0;
        for (int b : entry.getValue()) {
            dataBytes[p] = (byte) b;
            if (p == 11) {
                dataList.add(createPacket(address, dataBytes, false, COMMAND_ALL_BYTES));
                address += 0xC;
                p = 0;
                dataBytes = new byte[12];
            } else {
                p++;
            }
        }

        if (p > 0) {
            // The size of the tail packet is p/2, so 6 leftover bytes give 3.
            dataList.add(createPacket(address, dataBytes, false, (byte)(p/2)));
        }
    }

    /**
     * Layout: bytes 0-1 hold the DFU command, 2-3 the low and middle address bytes, 4 the flags
     * and size, 5 the high address byte, 6-17 the payload, and 18-19 the key. For example, address
     * 0x10A2C puts 0x2C, 0x0A and 0x01 in bytes 2, 3 and 5.
     */
    private byte[] createPacket(long address, byte[] dataBytes, boolean erase, byte packetSize) {
        byte[] packet = new byte[20];
        packet[0] = COMMAND_DFU[0];
        packet[1] = COMMAND_DFU[1];
        packet[2] = (byte) (address & 0xff);
        packet[3] = (byte) (address >> 8 & 0xff);
        packet[5] = (byte) (address >> 16 & 0xff);

        if (erase) { // 10 00
            packet[4] = (byte) (ZERO | COMMAND_ERASE | packetSize);
        } else { // 00 00
            packet[4] = (byte) (ZERO | ZERO | packetSize);
        }

        // Each payload byte pair is swapped, so AA BB goes out as BB AA.
        packet[6] = dataBytes[1]; packet[7] = dataBytes[0];
        packet[8] = dataBytes[3]; packet[9] = dataBytes[2];
        packet[10] = dataBytes[5]; packet[11] = dataBytes[4];
        packet[12] = dataBytes[7]; packet[13] = dataBytes[6];
        packet[14] = dataBytes[9]; packet[15] = dataBytes[8];
        packet[16] = dataBytes[11]; packet[17] = dataBytes[10];

        packet[18] = COMMAND_KEY[0];
        packet[19] = COMMAND_KEY[1];

       return packet;
    }

    /**
     * Sends the head of the queue and returns false; returns true only when the queue is already
     * empty.
     */
    boolean sendErase(){
        if (eraseList.size() != 0) {
            byte[] val = eraseList.remove(0);
            sendValue(mPrivateService.getCharacteristic(SERVICE_COMMAND), val);
            return false;
        }
        return true;
    }

    /**
     * Same contract as sendErase, for the data queue.
     */
    boolean sendData() {
        if (dataList.size() != 0) {
            sendValue(mPrivateService.getCharacteristic(SERVICE_COMMAND), dataList.remove(0));
            return false;
        }
        return true;
    }

    /**
     * Reads mCurrentBlock the same way generate does, so it must still hold the value seen there
     * for the sizes and CRCs to describe the uploaded block.
     */
    void rebootDevice(DFUParser dfuParser){

        boolean block1 = false;

        if(mCurrentBlock == 0){block1 = true; }

        byte[] resetValue = new byte[12];

        resetValue[0] = COMMAND_RESTART[0]; resetValue[1] = COMMAND_RESTART[1];
        // The version strings are read as hex, so "1A" gives 26; a non-hex string throws.
        resetValue[2] = (byte)Integer.parseInt(dfuParser.getMinorVersion(), 16);
        resetValue[3] = (byte)Integer.parseInt(dfuParser.getMajorVersion(), 16);

        if(!block1) {
            // The map size goes out low byte first. The prefilled block 0 map holds 0x7C00
            // addresses, giving 0x00 then 0x7C, and more if data lay outside that range.
            resetValue[4] = (byte) (codeBlock0.size() & 0xff); resetValue[5] = (byte) (codeBlock0.size() >> 8);
            // crc0 = 8 and 9
            resetValue[6] = (byte) (0xff);
            resetValue[7] = (byte) (0xff);
            resetValue[8] = (byte) (crcCode0 & 0xff);
            resetValue[9] = (byte) (crcCode0 >> 8 & 0xff);
            resetValue[10] = (byte) (0xff);
            resetValue[11] = (byte) (0xff);
        }

        if(block1) {
            // Bytes 4-5 and 6-7 carry the two map sizes, 0x3A01 and 0x4001 after prefilling. Bytes
            // 8-9 and 10-11 carry the two CRCs, each low byte first.
            resetValue[4] = (byte) (codeBlock11.size() & 0xff); resetValue[5] = (byte) (codeBlock11.size() >> 8);

            // crc11 8 and 9

            resetValue[8] = (byte) (crcCode11 & 0xff);
            resetValue[9] = (byte) (crcCode11 >> 8 & 0xff);

            resetValue[6] = (byte) (codeBlock12.size() & 0xff); resetValue[7] = (byte) (codeBlock12.size() >> 8);
            // crc12 10 and 11
            resetValue[10] = (byte) (crcCode12 & 0xff);
            resetValue[11] = (byte) (crcCode12 >> 8 & 0xff);
        }

        sendValue(mPrivateService.getCharacteristic(SERVICE_COMMAND), resetValue);
    }

    /**
     * Resends whatever sendValue last wrote.
     */
    void retry() {
        sendValue(mPrivateService.getCharacteristic(SERVICE_COMMAND), mLastPacket);
    }

    /**
     * get the percent of the erase complete, return an INT
     *
     */
    int getEraseProgress(){
        // In float, 0/0 is NaN and casts to 0, so this returns 100 before generate runs; with 31
        // of 62 packets left it returns 50.
        return 100 - (int)(((float)eraseList.size()/(float)eraseSize) * 100);
    }

    /**
     * get the percent of the upload complete, return an INT
     *
     */
    int getUploadProgress(){
        // Computed the same way from the data queue.
        return 100 - (int)(((float)dataList.size()/(float)programSize) * 100);
    }

    /**
     * Bytes print in decimal, with a 0 prefix below 10, so 2 and 15 give "02.15".
     */
    String getDeviceVersion() {
        return "" +  (mDeviceRevisionMajor < 10 ? "0" + mDeviceRevisionMajor : mDeviceRevisionMajor) + "." + (mDeviceRevisionMinor < 10 ? "0" + mDeviceRevisionMinor : mDeviceRevisionMinor);
    }

    void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        Log.d("DFUPackets", "Device Model " + deviceModel);
    }
}
