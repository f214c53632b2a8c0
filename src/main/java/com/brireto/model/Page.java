/*
 * Holds one page of paged server results with its total count, page size, page total and a map of
 * links keyed "next" and "previous". getNext, getPrevious and getPageFromNext read that map and
 * return null or -1 when a link is absent. setCount also pushes the count to a stream on
 * TabbedViewContainerActivity.Companion for three page types. The metadata, but not the results,
 * can be stored as JSON in default SharedPreferences under a caller-chosen key and read back with
 * Gson.
 */
package com.brireto.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brireto.baseui.TabbedViewContainerActivity;
import com.brireto.misc.PageType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Page<T> {
    private long count = 0;
    /**
     * Defaults to 15 until setPer_page or a parsed page replaces it.
     */
    private long per_page = 15;
    private long num_pages = 0;
    private HashMap<String, String> links;
    private List<T> results;
    /**
     * Chooses the stream setCount notifies; toJsonString does not write it, so getPageFromPrefs
     * restores it only on its fallback path.
     */
    PageType pageType;
    /**
     * Fixed key strings, one per kind of page, of the form savePageToPrefs and getPageFromPrefs
     * take as their key.
     */
    public static final String TRIP_PAGE_KEY = "com.brireto.trip_page";
    public static final String TRIP_UNCLASSIFIED_PAGE_KEY = "com.brireto.tripunclassified_page";
    public static final String EXPENSE_PAGE_KEY = "com.brireto.expense_page";
    public static final String INCOME_PAGE_KEY = "com.brireto.income_page";
    public static final String INCOME_TRANSACTION_PAGE_KEY = "com.brireto.transaction_page";
    public static final String SMART_MATCH_PAGE_KEY = "com.brireto.smartmatch.page";

    public Page(PageType pageType) {
        this.pageType = pageType;
        results = new ArrayList<T>();

    }

    public HashMap<String, String> getLinks() {
        return links;
    }

    public void setLinks(HashMap<String, String> links) {
        this.links = links;
    }

    public String getNext() {
        if (links != null && links.containsKey("next")) {
            return links.get("next");
        }
        return null;
    }

    public String getPrevious() {
        if (links != null && links.containsKey("previous")) {
            return links.get("previous");
        }
        return null;
    }

    /**
     * The page number is everything after the last "page=" in the next link, so ".../?page=3"
     * gives 3, while ".../?page=3&x=1" or a link ending in "page=" fails to parse and gives -1.
     */
    public long getPageFromNext() {
        //If there is no next link currently available, return invalid page number
        if(links == null || !links.containsKey("next")){
            return -1;
        }
        //Get page from next link. The page will be the last number in the URL
        String next = links.get("next");
        if (next == null) {
            return -1;
        }
        //Find the final index of "page="
        int index = next.lastIndexOf("page=") + "page=".length();
        // If the link has no "page=", lastIndexOf gives -1 and index becomes 4; this check stops
        // substring from throwing on a link shorter than four characters.
        if (index <= next.length()) {
            //Get the substring after "page="
            String pageNum = next.substring(index);
            //If its a valid number, return it. Otherwise, return invalid page
            try {
                return Long.parseLong(pageNum);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        //If we make it to here, its an invalid page number
        return -1;
    }

    public long getCount() {
        return count;
    }

    /**
     * For TRIP_UNCLASSIFIED, UNCLASSIFIED_EXPENSE or UNCLASSIFIED_INCOME the count is also emitted
     * with onNext; other page types only store it.
     */
    public void setCount(long count) {
        this.count = count;
        if(pageType == PageType.TRIP_UNCLASSIFIED){
            TabbedViewContainerActivity.Companion.getTripUnclassifiedCount().onNext(this.count);
        } else if(pageType == PageType.UNCLASSIFIED_EXPENSE){
            TabbedViewContainerActivity.Companion.getExpenseCount().onNext(this.count);
        } else if(pageType == PageType.UNCLASSIFIED_INCOME){
            TabbedViewContainerActivity.Companion.getIncomeCount().onNext(this.count);
        }
    }

    public long getPer_page() {
        return per_page;
    }

    public void setPer_page(long per_page) {
        this.per_page = per_page;
    }

    public long getNumPages() {
        return num_pages;
    }

    public void setNum_pages(long num_pages) {
        this.num_pages = num_pages;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    /**
     * Only count, per_page, num_pages and links are written, so results and pageType are not
     * saved.
     */
    public String toJsonString(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("count", count);
        map.put("per_page", per_page);
        map.put("num_pages", num_pages);
        map.put("links", links);

        return new JSONObject(map).toString();
    }

    public void savePageToPrefs(Context context, String key){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, toJsonString());
        editor.apply();
    }

    /**
     * A JsonSyntaxException or a null result from Gson yields a new empty Page of defaultPageType,
     * so callers never receive null.
     */
    public static <T> Page<T> getPageFromPrefs(Context context, String key, PageType defaultPageType){
        String pageString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        Page<T> page;
       try{
           Type type = new TypeToken<Page<T>>(){}.getType();
           page = new Gson().fromJson(pageString, type);
       } catch (JsonSyntaxException exception){
           page = new Page<>(defaultPageType);
       }

       if(page == null){
           page = new Page<>(defaultPageType);
       }
       return page;
    }
}
