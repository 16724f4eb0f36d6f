/*
 * Subtracts the owner's black level from every sample in one band of rows of the owner's shared
 * pixel array, in place, so that several instances can each take a disjoint row range.
 */
package unnamed;

import javax.swing.SwingWorker;

class BlackSubtractRowsWorker extends SwingWorker {
    final CfaBlackSubtractWorker owner;
    
    int startRow, endRow;
    
    public BlackSubtractRowsWorker(CfaBlackSubtractWorker theOwner, int startRow, int endRow)
    {
        owner = theOwner;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    
    private short subtractBlackValue(short s)
    {
        // Masking reads the sample as unsigned 0..65535 and a negative result is clamped, e.g. 500
        // with black level 1000 stores 0.
        int i = (s & 0xFFFF) - owner.blackLevel;
        if (i < 0) i = 0;
        
        return (short)i;
    }
    
    protected Void processRows()
    {
        for (int j = startRow; j < endRow; j++) {
            int yMulR = j * owner.rowStride;
            
            for (int i = 0; i < owner.rowStride; i++) {
                owner.pixels[i + yMulR] = subtractBlackValue(owner.pixels[i + yMulR]);
            }
        }
        
        return null;
    }
    
    protected Object doInBackground() { return processRows(); }
}
