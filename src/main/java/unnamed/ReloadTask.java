package unnamed;

/**
 * Runnable wrapper that puts the dialog into the main window in place of its content.
 */
class ReloadTask implements Runnable
{
final StarReductionState panel;
final StarReductionPanel dialog;

ReloadTask( StarReductionPanel pDialog, StarReductionState starReducerPanel  )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}
	
@Override
public void run()
	{
	dialog.attachToView();
	}
}
