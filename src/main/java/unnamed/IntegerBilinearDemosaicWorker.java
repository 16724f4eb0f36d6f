package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntegerBilinearDemosaicWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    final ImageBuffer owner;

    /**
     * Clamps the band to keep a two-row margin at the top and bottom; origins advance by 2, so an
     * even startRow keeps them on even rows.
     */
    IntegerBilinearDemosaicWorker(ImageBuffer parent, int startRow, int endRow) {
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
            // j starts two pixels into the row and stops two pixels before its end, moving one
            // tile width per step.
            for (int j = 2 * owner.step; j < owner.stride - 2 * owner.step; j = j + 2 * owner.step) {
                int o = j + coff;
                int a = o + owner.offsetH;
                int b = o + owner.offsetI;
                int c = o + owner.offsetG;
                int d = o + owner.offsetJ;
                // & 0xFFFFFFFFL widens each value to long as unsigned, so sums cannot overflow:
                // two values of 0xFFFFFFFF sum to 8589934590 and halve back to 4294967295 before
                // clampInt.
                owner.intData[b - 1] = ImageBuffer.clampInt(((owner.intData[b - owner.step - 1] & 0xFFFFFFFFL) + (owner.intData[b + owner.step - 1] & 0xFFFFFFFFL)) / 2, ImageBuffer.intClip);
                owner.intData[c - 1] = ImageBuffer.clampInt(((owner.intData[c - owner.stride - 1] & 0xFFFFFFFFL) + (owner.intData[c + owner.stride - 1] & 0xFFFFFFFFL)) / 2, ImageBuffer.intClip);
                // The element two before d and the one after a average the four diagonal
                // neighbours, while d - 1 and a + 1 average the neighbours above, below, left and
                // right.
                owner.intData[d - 2] = ImageBuffer.clampInt(((owner.intData[d - owner.step - owner.stride - 2] & 0xFFFFFFFFL) + (owner.intData[d - owner.step + owner.stride - 2] & 0xFFFFFFFFL)
                        + (owner.intData[d + owner.step + owner.stride - 2] & 0xFFFFFFFFL) + (owner.intData[d + owner.step - owner.stride - 2] & 0xFFFFFFFFL)) / 4, ImageBuffer.intClip);
                owner.intData[a + 1] = ImageBuffer.clampInt(((owner.intData[a + owner.step + 1] & 0xFFFFFFFFL) + (owner.intData[a - owner.step + 1] & 0xFFFFFFFFL)
                        + (owner.intData[a + owner.stride + 1] & 0xFFFFFFFFL) + (owner.intData[a - owner.stride + 1] & 0xFFFFFFFFL)) / 4, ImageBuffer.intClip);
                owner.intData[d - 1] = ImageBuffer.clampInt(((owner.intData[d + owner.step - 1] & 0xFFFFFFFFL) + (owner.intData[d - owner.step - 1] & 0xFFFFFFFFL)
                        + (owner.intData[d + owner.stride - 1] & 0xFFFFFFFFL) + (owner.intData[d - owner.stride - 1] & 0xFFFFFFFFL)) / 4, ImageBuffer.intClip);
                owner.intData[a + 2] = ImageBuffer.clampInt(((owner.intData[a - owner.step - owner.stride + 2] & 0xFFFFFFFFL) + (owner.intData[a - owner.step + owner.stride + 2] & 0xFFFFFFFFL)
                        + (owner.intData[a + owner.step + owner.stride + 2] & 0xFFFFFFFFL) + (owner.intData[a + owner.step - owner.stride + 2] & 0xFFFFFFFFL)) / 4, ImageBuffer.intClip);
                // b + 1 uses vertical neighbours and c + 1 horizontal ones, the reverse of the
                // directions used for b - 1 and c - 1.
                owner.intData[b + 1] = ImageBuffer.clampInt(((owner.intData[b - owner.stride + 1] & 0xFFFFFFFFL) + (owner.intData[b + owner.stride + 1] & 0xFFFFFFFFL)) / 2, ImageBuffer.intClip);
                owner.intData[c + 1] = ImageBuffer.clampInt(((owner.intData[c - owner.step + 1] & 0xFFFFFFFFL) + (owner.intData[c + owner.step + 1] & 0xFFFFFFFFL)) / 2, ImageBuffer.intClip);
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
     * get() surfaces any exception from demosaic; only ExecutionException is reported, tagged with
     * this class name.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, new String("IntegerBilinearDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        return demosaic();
    }

}
