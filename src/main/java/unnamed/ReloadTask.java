package unnamed;

/**
 * Runnable wrapper that runs the dialog's calculate step wherever it is scheduled.
 */
class ReloadTask implements Runnable
{
final StarReducerPanel panel;
final ReducerControlPanel dialog;

ReloadTask( ReducerControlPanel pDialog, StarReducerPanel starReducerPanel  )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}
	
@Override
public void run()
	{
	dialog.calculate();
	}
}
