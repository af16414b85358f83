package NCTR.database;

/**
 * Runs coalesceEqualValuesInColumns on its own thread rather than the caller's.
 */
class DefaultDatabaseTableModelClosure extends Thread
{

    private final DefaultDatabaseTableModel model;

    DefaultDatabaseTableModelClosure(DefaultDatabaseTableModel model)
    {
        this.model = model;
    }

    public void run()
    {
        model.coalesceEqualValuesInColumns();
    }
}
