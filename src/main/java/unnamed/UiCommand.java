/*
 * Carries one UI command: a kind code plus whichever of a target point, rectangle, count, flag or
 * payload that kind uses, with each constructor filling a different subset. Static members hold a
 * global volume level and an enabled flag, and scale input values.
 */
package unnamed;

public final class UiCommand {
    private static int volumeLevel;
    private static boolean enabled;
    
    public Point target;
    public byte kind;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int count;
    public boolean flagged;
    private Object payload;
    
    /**
     * Zeroes any value within 23 of zero and otherwise keeps 40% of it: 23 gives 0, 24 gives
     * 9600/1000 = 9, and -100 gives -40. 400 * value overflows int when |value| exceeds 5368709.
     */
    public static int scaleWithDeadZone(int value) {
        if (Math.abs(value) < 24) {
            return 0;
        }
        
        return 400 * value / 1000;
    }
    
    public static int getVolumeLevel() {
        return volumeLevel;
    }
    
    public static void setVolumeLevel(int level) {
        volumeLevel = level;
    }
    
    public static boolean canSelect(int input) {
        return BaseMidlet.getInstance().eventDispatcher.isKeyPressed(input);
    }
    
    public static void setEnabled(boolean value) {
        enabled = value;
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public UiCommand(int kind, Point dest, int left, int top, int right, int bottom) {
        this.kind   = (byte) kind;
        this.target = dest;
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;
    }
    
    public UiCommand(int kind) {
        this.kind = (byte) kind;
    }
    
    public UiCommand(int kind, Object ref) {
        this.kind = (byte) kind;
        this.payload = ref;
    }
    
    public UiCommand(int kind, int left, int right, boolean flag) {
        this.kind = (byte) kind;
        this.count = right;
        this.flagged = flag;
    }
    
    /**
     * The payload must be of the matching type, or these casts throw ClassCastException.
     */
    public final Size getPayloadItem() {
        return (Size) payload;
    }
    
    public final Runnable getPayloadRunnable() {
        return (Runnable) payload;
    }
    
}
