/*
 * Simple XML Transform that reads and writes dates as UTC timestamps with a literal Z suffix.
 * Reading first normalises any fractional seconds and then tries each pattern in turn until one
 * parses. Writing always succeeds with the first pattern for a non-null date, so the output drops
 * milliseconds.
 */
package com.ixnonia.android.common.services.annotation.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.transform.Transform;

public class CustomDateTransformer implements Transform<Date> {

    private DateFormat format;

    /**
     * Order matters: the first pattern covers whole-second values and is the only one ever used
     * for writing.
     */
    private String[] rawFormats = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.S'Z'",
    };

    private List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();

    public CustomDateTransformer() {
        super();

        for (String pattern : rawFormats) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Without UTC the formatters would use the device time zone and ignore the literal Z,
            // which would shift times by the local offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.add(format);
        }
    }

    @Override
    public Date read(String s) throws Exception {
        Date date = null;
        boolean parsed = false;

        // S counts milliseconds, so the fraction of a second is cut or padded to three digits first
        Matcher fraction = Pattern.compile("\\.(\\d+)Z$").matcher(s);
        if (fraction.find()) {
            // Pads with zeros and then cuts to three digits, so .1234567Z becomes .123Z and .5Z
            // becomes .500Z, meaning 500 ms rather than 5.
            s = s.substring(0, fraction.start()) + "." + (fraction.group(1) + "00").substring(0, 3) + "Z";
        }

        for (SimpleDateFormat formatter : formats) {
            try {
                date = formatter.parse(s);
                parsed = true;
                break;
            } catch (Exception e) {
                // try the next format
            }
        }

        // Reading throws only when every pattern fails, for example on a value without the Z
        // suffix.
        if (!parsed) {
            throw new Exception("Error parsing date!");
        }

        return date;
    }

    @Override
    public String write(Date date) throws Exception {
        String dateString = null;
        boolean formatted = false;

        for (SimpleDateFormat formatter : formats) {
            try {
                dateString = formatter.format(date);
                formatted = true;
                break;
            } catch (Exception e) {
                // try the next format
            }
        }

        // A null date makes each format call throw, so this error is reached only for null input.
        if (!formatted) {
            throw new Exception("Error formatting date!");
        }

        return dateString;
    }
}
