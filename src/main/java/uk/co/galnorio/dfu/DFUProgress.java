/*
 * Holds a snapshot of update progress: a DFUState plus two percentages, one for the current state
 * and one for the whole update. Setters are package-private, so only code in this package changes
 * a snapshot, while the getters are public.
 */
package uk.co.galnorio.dfu;

public class DFUProgress {

    public enum DFUState {
        CONNECTING("CONNECTING"),
        PARSING("PARSING"),
        ERASING("ERASING"),
        UPLOADING("UPLOADING"),
        COMPLETED("COMPLETED"),
        REBOOTING("REBOOTING");

        private String mDesc;

        DFUState(String desc) {
            mDesc = desc;
        }

        public String getDesc() {
            return mDesc;
        }
    }

    public DFUState getState() {
        return mState;
    }

    public int getPercentStateComplete() {
        return mPercentStateComplete;
    }

    public int getPercentOverallComplete() {
        return mPercentOverallComplete;
    }

    void setState(DFUState state) { this.mState = state; }
    void setPercentStateComplete(int percentStateComplete) {this.mPercentStateComplete = percentStateComplete;}
    void setPercentOverallComplete(int percentOverallComplete) {this.mPercentOverallComplete = percentOverallComplete;}

    /**
     * Starts as COMPLETED with both percentages at zero until a setter changes it.
     */
    private DFUState mState = DFUState.COMPLETED;
    private int mPercentOverallComplete = 0;
    private int mPercentStateComplete = 0;


}
