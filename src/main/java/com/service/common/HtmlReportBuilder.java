/*
 * Builds an HTML report in one StringBuilder and hands it to ErrorHandler.sendMail. Section titles
 * are bold text ending in a localized separator, and list entries are small bullet lines each
 * followed by a break. Helpers with IfFilled in their names add a title only when at least one
 * value is non-empty, or visible with text in the case of TextViews. toString closes the body and
 * html tags on each call, so content belongs in the builder before sendReport or toString runs,
 * and a second call adds the closing tags again. Text is appended as it is given, so any tags in
 * it take effect.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.file.FileExportUtils.ShareAction;

public class HtmlReportBuilder
{
    private Context context;
    private StringBuilder html = new StringBuilder();
    /**
     * Every section after the first begins with a line break, so sections are separated with no
     * break before the first.
     */
    private int sectionCount;

    public HtmlReportBuilder(Context context)
    {
        this.context = context;
        html.append("<!DOCTYPE html>").append("<html>").append("<body>");
    }

    private boolean isVisibleWithText(TextView view)
    {
        // Hidden or empty views count as unfilled, so they add neither a title nor a bullet.
        return view.getVisibility() == View.VISIBLE && !StringUtils.isEmpty(view.getText().toString());
    }

    private boolean anyVisibleWithText(TextView... views)
    {
        for (TextView view: views)
        {
            if (isVisibleWithText(view))
            {
                return true;
            }
        }
        return false;
    }

    private boolean anyNonEmpty(String... texts)
    {
        for (String text: texts)
        {
            if (!StringUtils.isEmpty(text))
            {
                return true;
            }
        }
        return false;
    }

    public void sendReport(ShareAction action, String subject, Uri uri, String... receivers)
    {
        // Only ShareAction.Send asks for direct sending; every other action passes false.
        boolean sendDirect = action == ShareAction.Send;
        ErrorHandler.sendMail(context, sendDirect, subject, toString(), uri, receivers);
    }

    public void sendReportNoUri(ShareAction action, String subject, String... receivers)
    {
        sendReport(action, subject, null, receivers);
    }

    public void addResultBundle(Bundle result)
    {
        addNamedResult(result, "");
    }

    public void addNamedResult(Bundle result, String key)
    {
        // The date is read from the bundle under key; an unset date adds nothing.
        CalendarDate lastResultDate = new CalendarDate(result, key);
        addFailedResult(lastResultDate);
    }

    public void addFailedResult(CalendarDate date)
    {
        if (!date.isUnset())
        {
            addBullet(context.getString(StringResIds.dateLabel) + context.getString(StringResIds.labelSeparator) + " " + date.formatDate(context) + " (" + date.getShortWeekday(context) + ")");
        }
    }

    public void addSectionTitleRes(int resId)
    {
        addSectionRes(resId, true);
    }

    public void addSectionRes(int resId, boolean insertBreak)
    {
        addSection(context.getResources().getString(resId), insertBreak);
    }

    /**
     * Example: with one of three fields visible and filled, the title and one bullet are added;
     * with none, nothing at all.
     */
    public void addFieldsIfFilled(int titleResId, TextView... fields)
    {
        if (anyVisibleWithText(fields))
        {
            addSectionTitleRes(titleResId);

            for (TextView text : fields)
            {
                if (isVisibleWithText(text))
                {
                    addBullet(text.getText().toString());
                }
            }
        }
    }

    public void addListIfFilled(int titleResId, String... contents)
    {
        if (anyNonEmpty(contents))
        {
            addSectionTitleRes(titleResId);

            for (String content : contents)
            {
                if (!StringUtils.isEmpty(content))
                {
                    addBullet(content);
                }
            }
        }
    }

    public void addSectionTitle(String title)
    {
        addSection(title,true);
    }

    /**
     * Example: a second section titled T becomes a break, then T plus the separator in bold, then
     * a break when insertBreak is true.
     */
    public void addSection(String title, boolean insertBreak)
    {
        if (sectionCount > 0)
        {
            addLineBreak();
        }

        html.append("<b>").append(title).append(context.getResources().getString(StringResIds.labelSeparator)).append("</b>");

        if (insertBreak)
        {
            addLineBreak();
        }
        sectionCount++;
    }

    public void addWarning(String message)
    {
        addListIfFilled(StringResIds.warningTitle, message);
    }

    public void addLabeledLine(String message)
    {
        if (!StringUtils.isEmpty(message))
        {
            addBullet(context.getString(StringResIds.lineLabel) + context.getString(StringResIds.labelSeparator) + " " + message);
        }
    }

    /**
     * Returns whether a bullet was written; empty or null text writes nothing.
     */
    public boolean addBullet(String message)
    {
        if (!StringUtils.isEmpty(message))
        {
            html.append("<small>").append("\u2022 ").append(message).append("</small>").append("<br></br>");
            return true;
        }
        return false;
    }

    public HtmlReportBuilder appendRaw(String raw)
    {
        html.append(raw);
        return this;
    }

    public HtmlReportBuilder addBoldLine(String t)
    {
        if (!StringUtils.isEmpty(t))
        {
            html.append("<b>").append(t).append("</b>").append(" ").append("<br></br>");
        }
        return this;
    }

    public HtmlReportBuilder addLabelValue(String key, String value)
    {
        // Unlike addBullet, an empty value still writes the bold key line.
        html.append("<b>").append(key).append(context.getResources().getString(StringResIds.labelSeparator)).append("</b>").append(" ").append(value).append("<br></br>");
        return this;
    }

    public HtmlReportBuilder addLineBreak()
    {
        html.append("<br></br>");
        return this;
    }

    public HtmlReportBuilder appendLine(String line)
    {
        html.append(line);
        addLineBreak();
        return this;
    }

    public HtmlReportBuilder appendLineIfFilled(String line)
    {
        if (!StringUtils.isEmpty(line))
        {
            html.append(line).append("<br></br>");
        }
        return this;
    }

    @Override
    public String toString()
    {
        // Each call appends the closing tags again, so anything appended after this lands past the
        // closing html tag.
        html.append("</body>").append("</html>");
        return html.toString();
    }
}
