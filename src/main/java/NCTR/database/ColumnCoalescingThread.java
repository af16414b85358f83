/*
 * Background thread whose run only calls coalesceEqualValuesInColumns on the model given to its
 * constructor.
 */
package NCTR.database;

class ColumnCoalescingThread extends Thread
{

    private final DefaultDatabaseTableModel model;

    ColumnCoalescingThread(DefaultDatabaseTableModel model)
    {
        this.model = model;
    }

    public void run()
    {
        model.coalesceEqualValuesInColumns();
    }
}
