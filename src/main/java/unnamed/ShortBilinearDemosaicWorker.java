package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortBilinearDemosaicWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    final ImageBuffer owner;

    /**
     * Clamps the band to a two-row margin at the top and bottom; an even startRow keeps the 2-row
     * steps on even rows.
     */
    ShortBilinearDemosaicWorker(ImageBuffer parent, int startRow, int endRow) {
        super();
        owner = parent;
        this.startRow = startRow;
        if (this.startRow < 2) {
            this.startRow = 2;
        }
        this.endRow = endRow;
        if (this.endRow > parent.height - 2) {
            this.endRow = parent.height - 2;
        }
    }

    protected Void demosaic() {

        if (isCancelled()) {
            return null;
        }
        setProgress(1);

        int coff;

        for (int i = startRow; i < endRow; i = i + 2) {
            coff = i * owner.stride;
            // j runs from two pixels into the row to two pixels before its end, one tile width per
            // step.
            for (int j = 2 * owner.step; j < owner.stride - 2 * owner.step; j = j + 2 * owner.step) {
                int o = j + coff;
                int a = o + owner.offsetH;
                int b = o + owner.offsetI;
                int c = o + owner.offsetG;
                int d = o + owner.offsetJ;
                // & 0xFFFF reads each short as 0..65535 in int arithmetic, and four such values
                // sum to at most 262140, so nothing overflows; for example, 65535 and 65535 give
                // 131070 / 2 = 65535 before clampShort.
                owner.shortData[b - 1] = ImageBuffer.clampShort(((owner.shortData[b - owner.step - 1] & 0xFFFF) + (owner.shortData[b + owner.step - 1] & 0xFFFF)) / 2, ImageBuffer.shortClip);
                owner.shortData[c - 1] = ImageBuffer.clampShort(((owner.shortData[c - owner.stride - 1] & 0xFFFF) + (owner.shortData[c + owner.stride - 1] & 0xFFFF)) / 2, ImageBuffer.shortClip);
                // d - 2 and a + 2 average the four diagonal neighbours; a + 1 and d - 1 average
                // the neighbours above, below, left and right.
                owner.shortData[d - 2] = ImageBuffer.clampShort(((owner.shortData[d - owner.step - owner.stride - 2] & 0xFFFF) + (owner.shortData[d - owner.step + owner.stride - 2] & 0xFFFF)
                        + (owner.shortData[d + owner.step + owner.stride - 2] & 0xFFFF) + (owner.shortData[d + owner.step - owner.stride - 2] & 0xFFFF)) / 4, ImageBuffer.shortClip);
                owner.shortData[a + 1] = ImageBuffer.clampShort(((owner.shortData[a + owner.step + 1] & 0xFFFF) + (owner.shortData[a - owner.step + 1] & 0xFFFF) + (owner.shortData[a + owner.stride + 1] & 0xFFFF) + (owner.shortData[a - owner.stride + 1] & 0xFFFF)) / 4, ImageBuffer.shortClip);
                owner.shortData[d - 1] = ImageBuffer.clampShort(((owner.shortData[d + owner.step - 1] & 0xFFFF) + (owner.shortData[d - owner.step - 1] & 0xFFFF) + (owner.shortData[d + owner.stride - 1] & 0xFFFF) + (owner.shortData[d - owner.stride - 1] & 0xFFFF)) / 4, ImageBuffer.shortClip);
                owner.shortData[a + 2] = ImageBuffer.clampShort(((owner.shortData[a - owner.step - owner.stride + 2] & 0xFFFF) + (owner.shortData[a - owner.step + owner.stride + 2] & 0xFFFF)
                        + (owner.shortData[a + owner.step + owner.stride + 2] & 0xFFFF) + (owner.shortData[a + owner.step - owner.stride + 2] & 0xFFFF)) / 4, ImageBuffer.shortClip);
                // b + 1 uses vertical neighbours and c + 1 horizontal ones, the reverse of b - 1
                // and c - 1.
                owner.shortData[b + 1] = ImageBuffer.clampShort(((owner.shortData[b - owner.stride + 1] & 0xFFFF) + (owner.shortData[b + owner.stride + 1] & 0xFFFF)) / 2, ImageBuffer.shortClip);
                owner.shortData[c + 1] = ImageBuffer.clampShort(((owner.shortData[c - owner.step + 1] & 0xFFFF) + (owner.shortData[c + owner.step + 1] & 0xFFFF)) / 2, ImageBuffer.shortClip);
            }
            if (isCancelled()) {
                return null;
            }
        }

        if (isCancelled()) {
            return null;
        }

        setProgress(100);
        return null;
    }

    /**
     * get() rethrows failures from demosaic; ExecutionException is reported with this class name,
     * while interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, new String("ShortBilinearDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        return demosaic();
    }

}
