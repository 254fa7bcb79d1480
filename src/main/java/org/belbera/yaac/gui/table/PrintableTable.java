package org.belbera.yaac.gui.table;

import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table that prints itself with its title at the top of each page and the page number at the
 * bottom.
 */
public class PrintableTable extends JTable
{
    private static final long serialVersionUID = 1L;

    private final String title;

    /**
     * @param model the table's data
     * @param title title printed on each page
     */
    public PrintableTable(TableModel model, String title)
    {
        super(model);
        this.title = title;
    }

    /**
     * Print the table, fitted to the page width, after the user has chosen a printer.
     *
     * @return false if the user cancelled printing
     * @throws PrinterException if printing failed
     */
    @Override
    public boolean print() throws PrinterException
    {
        MessageFormat header = new MessageFormat("'" + title.replace("'", "''") + "'");
        return print(PrintMode.FIT_WIDTH, header, new MessageFormat("- {0} -"));
    }
}
