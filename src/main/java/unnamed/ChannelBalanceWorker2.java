/*
 * Rebalances the channels of owner.images[1] in place for rows startRow up to endRow, on a
 * SwingWorker thread. Each channel sample passes through the owner's input, luminance and output
 * tables. The mean weighted luminance, times the gain, goes to ChannelMixer.mix, and the first
 * three mixed values replace the pixel's bands. Cancellation is checked between steps and ends the
 * work early.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ChannelBalanceWorker2 extends SwingWorker {

    int startRow, endRow;
    final ProcessingContext owner;

    public ChannelBalanceWorker2(final ProcessingContext u, int startRow, int endRow) {
        super();
        this.owner = u;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void processRows() {

        if (isCancelled())
            return null;

        setProgress(1);

        // Row count used for progress. When it is zero the loop never runs and progress goes from
        // 1 straight to 100.
        final double height = this.endRow - this.startRow;
        double val, lum, newlum;
        double[] v = new double[owner.channelCount];
        double[] source;

        for (int y = this.startRow; y < this.endRow; y++) {

            for (int x = 0; x < owner.width; x++) {

                if (isCancelled())
                    return null;

                lum = 0;
                for (int i = 0; i < owner.channelCount; i++) {

                    if (isCancelled())
                        return null;
                    val = owner.inputLut[((BufferedImage) owner.images[1]).getRaster().getSample(x, y, i)];

                    // A zero input value skips the tables and adds no weight, but it still counts
                    // in the channel average below.
                    if (val == 0) {
                        v[i] = owner.minValue;
                    } else {
                        newlum = owner.luminanceLut[(int) Math.round(val)];
                        lum += owner.weight(newlum);
                        // newlum is scaled by 100000 to index outputLut, so 0.5 reads entry 50000.
                        val = owner.outputLut[(int) Math.round(newlum * 100000)];
                        v[i] = val;
                    }

                    if (isCancelled())
                        return null;
                }

                lum /= owner.channelCount;

                source = ChannelMixer.mix(v, lum * owner.gain, owner.maxValue);

                // the mixed array is reused as the buffer for the next pixel
                v = source;

                if (isCancelled())
                    return null;

                ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, source[0]);
                ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, source[1]);
                ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, source[2]);

            }

            // For startRow 0 and endRow 100, row 0 gives 2 and row 99 gives 2 + 99/100*97, which
            // truncates to 98.
            setProgress((int) (2 + (y - this.startRow) / height * 97));

        }

        source = null;
        setProgress(100);
        return null;

    }

    @Override
    public void done() {

        // Failures, interruption and cancellation from processRows all end here without a report.
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignored) {
        }

    }

    @Override
    protected Object doInBackground() {
        return processRows();

    }

}
