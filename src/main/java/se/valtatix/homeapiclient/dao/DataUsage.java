/*
 * Parses usage amounts into two maps keyed by period string, one grouped by month and one by day.
 * Both maps keep the JSON order. The month total is the sum of the day amounts that fall in the
 * current calendar month and year, fixed when the object is constructed. Lookups return zero for
 * unknown periods, and the period lists are fresh copies. An unparseable day period makes the
 * constructor throw JSONException.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataUsage implements Serializable {
    private static final long serialVersionUID = 9077578067019478269L;

    protected DataUsage(JSONObject json) throws JSONException{
        JSONArray monthsJson = json.getJSONArray("grouped_by_month");
        JSONArray daysJson = json.getJSONArray("grouped_by_day");

        long monthTotal = 0;

        // LinkedHashMap keeps the JSON order for the period lists; a repeated period overwrites
        // the amount but keeps its first position.
        mMonthUsage = new LinkedHashMap<>(monthsJson.length());
        mDayUsage = new LinkedHashMap<>(daysJson.length());
        for (int i = 0; i < monthsJson.length(); ++i) {
            final JSONObject obj = monthsJson.getJSONObject(i);
            mMonthUsage.put(obj.getString("period"), obj.getLong("amount"));
        }

        // The current month and year come from the default time zone's clock at construction, so
        // the total does not change as time passes.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int currentMonth = cal.get(java.util.Calendar.MONTH);
        int currentYear = cal.get(java.util.Calendar.YEAR);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (int i = 0; i < daysJson.length(); ++i) {
                final JSONObject obj = daysJson.getJSONObject(i);
                long bytes = obj.getLong("amount");
                String period = obj.getString("period");
                mDayUsage.put(period, bytes);

                // Day periods must start with yyyy-MM-dd; the same Calendar instance is reused for
                // each parsed day.
                cal.setTime(sdf.parse(period));

                // Year and month must both match, so a day in the current month of an earlier year
                // is not counted; MONTH is zero-based on both sides.
                if ((currentYear == cal.get(java.util.Calendar.YEAR)) && ((currentMonth == cal.get(java.util.Calendar.MONTH)))) {
                    monthTotal += bytes;
                }
            }
        } catch (ParseException e) {
            throw new JSONException("Unable to parse date: " + e.getMessage());
        }

        mMonthTotal = monthTotal;
    }

    public long getMonthTotal() {
        return mMonthTotal;
    }

    /**
     * A new list is returned, so changes to it do not affect the stored map.
     */
    public List<String> getMonthPeriods() {
        return new ArrayList<>(mMonthUsage.keySet());
    }

    public List<String> getDayPeriods() {
        return new ArrayList<>(mDayUsage.keySet());
    }

    /**
     * A missing period, or null, yields 0 rather than null, so callers can unbox the result
     * safely.
     */
    public Long getDayUsage(String period) {
        if (mDayUsage.containsKey(period)) {
            return mDayUsage.get(period);
        }
        return new Long(0);
    }

    public Long getMonthUsage(String period) {
        if (mMonthUsage.containsKey(period)) {
            return mMonthUsage.get(period);
        }
        return new Long(0);
    }

    private final long mMonthTotal;
    private final Map<String, Long> mMonthUsage;
    private final Map<String, Long> mDayUsage;
}
