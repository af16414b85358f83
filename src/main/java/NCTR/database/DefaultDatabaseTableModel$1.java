package NCTR.database;

/**
 * Runs coalesceEqualValuesInColumns on its own thread rather than the caller's.
 */
class DefaultDatabaseTableModel$1 extends Thread
{

    private final DefaultDatabaseTableModel model;

    DefaultDatabaseTableModel$1(DefaultDatabaseTableModel model)
    {
        this.model = model;
    }

    public void run()
    {
        model.coalesceEqualValuesInColumns();
    }
}
