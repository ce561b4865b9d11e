/*
 * Loads the home-screen slider items, the paged news lists and the video list from the server as
 * XML, plus the text of one article. Every method resets the parameters with initXmlParams before
 * adding funcid and its other fields, sends the request, and walks the parsed root. The list
 * methods return null when no root can be parsed, otherwise a list of SimpleNews, and each item is
 * tagged with a WarningMenuEnum value.
 */
package com.obvotix.services;

import com.obvotix.entity.SimpleNews;
import com.obvotix.entity.WarningMenuEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.dom4j.Element;

public class WarningService extends BaseService {

    /**
     * Uses getXmlRequestResultLongTimeout rather than getXmlRequestResult; a root without CASETOP
     * gives an empty list.
     */
    public ArrayList<SimpleNews> queryScrollImg() {
        ArrayList<SimpleNews> arrayNews = null;
        initXmlParams();
        addParam("funcid", "INDEX");
        String szXmlRet = getXmlRequestResultLongTimeout();
        Element rootElement = getXmlRootElement(szXmlRet);
        if (rootElement != null) {
            arrayNews = new ArrayList<>();
            Element caseElement = rootElement.element("CASETOP");
            // Every child of CASETOP is read, whatever its tag name.
            for (Iterator iterator = caseElement != null ? caseElement.elementIterator() : Collections.emptyIterator(); iterator.hasNext();) {
                Element e = (Element)iterator.next();
                SimpleNews news = new SimpleNews();
                news.id = e.elementTextTrim("newsId");
                news.szURL = e.elementTextTrim("picUrl");
                news.szTitle = e.elementTextTrim("picTitle");
                news.EnumWarningMenu = WarningMenuEnum.WME_IMGSCROLL;
                // Items with an empty newsId are skipped.
                if (!news.id.equals("")) {
                    arrayNews.add(news);
                }
            }
        }
        return arrayNews;
    }

    /**
     * The four paged lists share query and differ only in the funcid they send; queryJSKB sends
     * JASF.
     */
    public ArrayList<SimpleNews> queryJSKB(int nPageNum) {
        return query("JASF", nPageNum);
    }

    public ArrayList<SimpleNews> queryCXAQ(int nPageNum) {
        return query("CXAQ", nPageNum);
    }

    public ArrayList<SimpleNews> queryLSSF(int nPageNum) {
        return query("LSSF", nPageNum);
    }

    public ArrayList<SimpleNews> querySHFF(int nPageNum) {
        return query("SHFF", nPageNum);
    }

    /**
     * Unlike queryScrollImg, this takes every child of CASE as an item and reads Title, AddTime
     * and Content as well. A missing CASE gives an empty list, and items with an empty newsId are
     * skipped.
     */
    public ArrayList<SimpleNews> query(String szFuncid, int nPageNum) {
        ArrayList<SimpleNews> arrayNews = null;
        initXmlParams();
        addParam("funcid", szFuncid);
        addParam("page", nPageNum);
        String szXmlRet = getXmlRequestResult();
        Element rootElement = getXmlRootElement(szXmlRet);
        if (rootElement != null) {
            arrayNews = new ArrayList<>();
            Element caseElement = rootElement.element("CASE");
            if (caseElement != null) {
                for (Iterator iterator = caseElement.elementIterator(); iterator.hasNext();) {
                    Element e = (Element)iterator.next();
                    SimpleNews news = new SimpleNews();
                    news.id = e.elementTextTrim("newsId");
                    news.szURL = e.elementTextTrim("picUrl");
                    news.szTitle = e.elementTextTrim("Title");
                    news.szCreateTime = e.elementTextTrim("AddTime");
                    news.szSubTitle = e.elementTextTrim("Content");
                    // Every item is tagged WME_JSKB, whichever funcid produced it.
                    news.EnumWarningMenu = WarningMenuEnum.WME_JSKB;
                    if (!news.id.equals("")) {
                        arrayNews.add(news);
                    }
                }
            }
        }
        return arrayNews;
    }

    /**
     * The video id comes from Videoid rather than newsId, and VideoUrl fills szVideoURL, so these
     * items carry a playable link.
     */
    public ArrayList<SimpleNews> queryJS60(int nPageNum) {
        ArrayList<SimpleNews> arrayNews = null;
        initXmlParams();
        addParam("funcid", "VIDEO");
        // videoid and sortid are always sent as 0, so only the page number varies between calls.
        addParam("videoid", 0);
        addParam("sortid", 0);
        addParam("page", nPageNum);
        String szXml = getXmlRequestResult();
        Element rootElement = getXmlRootElement(szXml);
        if (rootElement != null) {
            arrayNews = new ArrayList<>();
            Element caseElement = rootElement.element("CASE");
            // As in query, a missing CASE element yields an empty list.
            for (Iterator iterator = caseElement != null ? caseElement.elementIterator() : Collections.emptyIterator(); iterator.hasNext();) {
                Element e = (Element)iterator.next();
                SimpleNews news = new SimpleNews();
                news.id = e.elementTextTrim("Videoid");
                news.szURL = e.elementTextTrim("picUrl");
                news.szTitle = e.elementTextTrim("Title");
                news.szCreateTime = e.elementTextTrim("AddTime");
                news.szVideoURL = e.elementTextTrim("VideoUrl");
                news.EnumWarningMenu = WarningMenuEnum.WME_JS60;
                if (!news.id.equals("")) {
                    arrayNews.add(news);
                }
            }
        }
        return arrayNews;
    }

    /**
     * Returns null when the response cannot be parsed or has no CASE; the result carries no id or URL, only
     * title, time and content.
     */
    public SimpleNews queryNewsById(String szId) {
        SimpleNews news = null;
        initXmlParams();
        addParam("funcid", "ONENEWS");
        addParam("newsid", szId);
        String szXmlRet = getXmlRequestResult();
        Element root = getXmlRootElement(szXmlRet);
        if (root != null && root.element("CASE") != null) {
            news = new SimpleNews();
            Element e = root.element("CASE");
            news.szTitle = e.elementTextTrim("Title");
            news.szCreateTime = e.elementTextTrim("AddTime");
            news.szContent = e.elementTextTrim("Content");
        }
        return news;
    }
}
