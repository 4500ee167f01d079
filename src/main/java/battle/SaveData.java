/*
 * Keeps 40 data bytes and one flag byte in record 1 of the "rms" record store. When the store is
 * empty, load writes the current values as the first record; otherwise it reads them back in the
 * same order. save overwrites record 1 with the same 41-byte layout. save only takes effect once
 * record 1 exists, which load's first run creates; otherwise the RecordStoreException from
 * setRecord is swallowed.
 */
package battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {

    byte[] data = new byte[40];
    byte flags = 0;

    public SaveData() {

    }

    public void load() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("rms", true);
            // An empty store gets the current values as its first record. addRecord gives the
            // first record id 1, which later getRecord(1) and setRecord(1) depend on.
            if (recordStore.getNumRecords() <= 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(output);
                for (int i = 0; i < this.data.length; i++) {
                    dataOutput.writeByte(this.data[i]);
                }
                dataOutput.writeByte(this.flags);
                dataOutput.flush();
                byte[] byteData = output.toByteArray();
                recordStore.addRecord(byteData, 0, byteData.length);
                dataOutput.close();
                recordStore.closeRecordStore();
                return;
            }
            byte[] byteData = recordStore.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(byteData);
            DataInputStream dataInput = new DataInputStream(input);
            // Reads in the order the values were written: 40 data bytes, then the flag byte. A
            // shorter record ends in an EOFException, which is caught as an IOException.
            for (int i = 0; i < this.data.length; i++) {
                this.data[i] = dataInput.readByte();
            }
            this.flags = dataInput.readByte();
            dataInput.close();
            recordStore.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public void save() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("rms", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            for (int i = 0; i < this.data.length; i++) {
                dataOutput.writeByte(this.data[i]);
            }
            dataOutput.writeByte(this.flags);
            dataOutput.flush();
            byte[] byteData = output.toByteArray();
            recordStore.setRecord(1, byteData, 0, byteData.length);
            dataOutput.close();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    public void saveNow() {
        save();
    }
}
