package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.belbera.aprs.Symbols;

/**
 * An APRS symbol (table identifier and symbol code) offered to the user for choosing, e.g. the
 * symbol of a remote GPS. There is one instance per symbol, so instances can be compared by
 * identity as well as by equals().
 */
public final class SelectableSymbol
{
    /** every named symbol of both tables, in table order */
    private static final SelectableSymbol[] TABLE_ORDER;

    /** the same symbols, sorted by type name */
    private static final SelectableSymbol[] NAME_ORDER;

    /** the symbols by their two-character form */
    private static final HashMap<String, SelectableSymbol> byCode = new HashMap<String, SelectableSymbol>();

    static
    {
        ArrayList<SelectableSymbol> list = new ArrayList<SelectableSymbol>();
        for (char table : new char[] { '/', '\\' })
        {
            for (char code = '!'; code <= '~'; code++)
            {
                Symbols.SymbolAttr sa = Symbols.getSymbolAttr(table, code);
                if (null != sa)
                {
                    SelectableSymbol ss = new SelectableSymbol(table, code, sa.typeName);
                    list.add(ss);
                    byCode.put(ss.toString(), ss);
                }
            }
        }
        TABLE_ORDER = list.toArray(new SelectableSymbol[list.size()]);
        NAME_ORDER = TABLE_ORDER.clone();
        Arrays.sort(NAME_ORDER, new Comparator<SelectableSymbol>()
        {
            @Override
            public int compare(SelectableSymbol a, SelectableSymbol b)
            {
                return a.typeName.compareToIgnoreCase(b.typeName);
            }
        });
    }

    /** symbol table identifier, '/' or '\' */
    private final char symbolTable;

    /** symbol code */
    private final char symbolCode;

    /** human-readable name of the symbol */
    private final String typeName;

    private SelectableSymbol(char symbolTable, char symbolCode, String typeName)
    {
        this.symbolTable = symbolTable;
        this.symbolCode = symbolCode;
        this.typeName = typeName;
    }

    /**
     * @param sortByName true to sort the symbols by their names, false for the order of the
     *        symbol tables (primary table first)
     * @return every symbol that has a name (a new array each call)
     */
    public static SelectableSymbol[] getTypeCodes(boolean sortByName)
    {
        return (sortByName ? NAME_ORDER : TABLE_ORDER).clone();
    }

    /**
     * @param symbolTable symbol table identifier
     * @param symbolCode symbol code
     * @return the symbol, or null if no symbol of that table and code has a name
     */
    public static SelectableSymbol valueOf(char symbolTable, char symbolCode)
    {
        return byCode.get("" + symbolTable + symbolCode);
    }

    /**
     * @return symbol table identifier
     */
    public char getSymbolTable()
    {
        return symbolTable;
    }

    /**
     * @return symbol code
     */
    public char getSymbolCode()
    {
        return symbolCode;
    }

    /**
     * @return human-readable name of the symbol
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * @return the two-character form: table identifier, then symbol code
     */
    @Override
    public String toString()
    {
        return "" + symbolTable + symbolCode;
    }
}
