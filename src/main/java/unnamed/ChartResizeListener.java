/*
 * Turns every resize, move, show or hide event into a deferred relayout. Each callback posts a
 * RelayoutTask with refresh set to false through invokeLater, so the relayout runs on the Swing
 * event queue after the current event has been handled.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class ChartResizeListener implements ComponentListener
{
static int cachedWidth=-1;
static int cachedHeight=-1;
static ChartPanel finalMasterColorChartFull, finalMasterColorChartSmall;
static GroupLayout masterPanelLayout, masterPanelLayout2;
static BorderLayout masterPanelLayout3;

    /**
     * Callers that need a refresh pass true. The task is always queued rather than run inside the
     * caller, even when the caller is already on the event dispatch thread.
     */
    public static void scheduleRefresh(boolean refresh)
    {
      SwingUtilities.invokeLater( new RelayoutTask(refresh) );
    }
    public void componentResized(ComponentEvent ce)
    {  
        scheduleRefresh(false);
    }
    public void componentMoved(ComponentEvent ce)
    {
        scheduleRefresh(false);
    }
    public void componentShown(ComponentEvent ce)
    {
        scheduleRefresh(false);
    }
    public void componentHidden(ComponentEvent ce)
    {
        scheduleRefresh(false);
    }
    
    
}
