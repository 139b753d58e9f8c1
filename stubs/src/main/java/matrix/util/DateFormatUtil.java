// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import matrix.db.Context;
import matrix.db.stub.StubDatabase;

/**
 * The database date formats: the one the data is written in, and the zoned generic one.
 */
public final class DateFormatUtil
{
    private DateFormatUtil()
    {
    }

    public static SimpleDateFormat initDateFormat(Context context)
    {
        return StubDatabase.get().dateFormat();
    }

    public static DateFormat getGenericDateFormat()
    {
        return StubDatabase.genericDateFormat();
    }
}
