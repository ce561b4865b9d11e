/*
 * Fetches traffic-violation records and law articles from the server as XML, and keeps a local
 * table, CarHistoryQuery, of vehicles the user has looked up. Each network method follows the same
 * order: initXmlParams resets the request, addParam calls add funcid and the other fields,
 * getXmlRequestResult sends it, and getXmlRootElement parses the reply for dom4j traversal. The
 * local methods go through GlobalSetting.dbMgr. updateCarHistoryQuery writes one row per area and
 * plate pair. queryBlurCarNum lists rows by partial plate, and queryCarInfoById or
 * queryCarInfoByAreaNum loads one row back as a CarInfo.
 */
package com.obvotix.services;

import android.database.Cursor;
import android.text.TextUtils;

import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.CodeName;
import com.obvotix.entity.LawMenuEnum;
import com.obvotix.entity.SimpleNews;
import com.obvotix.policetreasury.GlobalSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.dom4j.Element;

public class ServerService extends BaseService {

    /**
     * Returns null when the response has no parsable root, otherwise a list that may be empty.
     */
    public ArrayList<CarIllegal> queryCarIllegal(String szCarNum, String szCarType, String szCarVin) {
        ArrayList<CarIllegal> arrayCarIllegals = null;
        String szFuncid = "WFXXNEW";
        // The request type depends on the VIN text: "12345" (length 5) selects FXCWFXX, while
        // "1234" or shorter keeps WFXXNEW. szCarVin must not be null, since its length is read.
        if (szCarVin.length() > 4) {
            szFuncid = "FXCWFXX";
        }
        initXmlParams();
        addParam("funcid", szFuncid);
        addParam("carnum", szCarNum);
        addParam("carsort", szCarType);
        addParam("carvin", szCarVin);
        String szXml = getXmlRequestResult();
        Element root = getXmlRootElement(szXml);
        if (root != null) {
            arrayCarIllegals = new ArrayList<>();
            // The counter advances for every MSG element, including ones dropped below, so Num can
            // have gaps: if the second MSG has an empty wfdz, the third record is numbered "3".
            int i = 1;
            Element caseElement = root.element("CASE");
            // A reply with no CASE element gives an empty list rather than null.
            for (Iterator iterator = caseElement != null ? caseElement.elementIterator("MSG") : Collections.emptyIterator(); iterator.hasNext();) {
                Element e = (Element)iterator.next();
                CarIllegal carIll = new CarIllegal();
                carIll.Num = String.valueOf(i++);
                carIll.XH = e.elementTextTrim("xh");
                carIll.WFSJ = e.elementTextTrim("wfsj");
                carIll.WFDZ = e.elementTextTrim("wfdz");
                carIll.WFNR = e.elementTextTrim("wfnr");
                carIll.FKJE = e.elementTextTrim("fkje");
                carIll.WFJFS = e.elementTextTrim("wfjfs");
                carIll.CFD = e.elementTextTrim("cfd");
                carIll.JDSBH = e.elementTextTrim("jdsbh");
                carIll.ZNJ = e.elementTextTrim("znj");
                carIll.CLSJ = e.elementTextTrim("clsj");
                // Records with an empty violation address (wfdz) are left out of the result.
                if (!TextUtils.isEmpty(carIll.WFDZ)) {
                    arrayCarIllegals.add(carIll);
                }
            }
        }
        return arrayCarIllegals;
    }

    /**
     * Returns null only when the reply text is empty; a non-empty reply that fails to parse, or
     * has no CASE, gives an empty list.
     */
    public ArrayList<SimpleNews> queryLaw(LawMenuEnum lawMenu, int nPageNum) {
        ArrayList<SimpleNews> arraySimpleNews = null;
        initXmlParams();
        String szFuncid = "";
        // LME_ZCJD maps to XGZC and LME_LSFW to LSFW; any other menu value sends an empty funcid.
        switch (lawMenu) {
            case LME_ZCJD:
                szFuncid = "XGZC";
                break;
            case LME_LSFW:
                szFuncid = "LSFW";
                break;
        }
        addParam("funcid", szFuncid);
        addParam("page", nPageNum);
        String szXml = getXmlRequestResult();
        if (!TextUtils.isEmpty(szXml)) {
            arraySimpleNews = new ArrayList<>();
            Element root = getXmlRootElement(szXml);
            if (root != null) {
                root = root.element("CASE");
                if (root != null) {
                    for (Iterator iterator = root.elementIterator("MSG"); iterator.hasNext();) {
                        Element e = (Element)iterator.next();
                        SimpleNews sn = new SimpleNews();
                        sn.id = e.elementTextTrim("newsId");
                        sn.szURL = e.elementTextTrim("picUrl");
                        sn.szTitle = e.elementTextTrim("Title");
                        sn.szCreateTime = e.elementTextTrim("AddTime");
                        sn.szSubTitle = e.elementTextTrim("Content");
                        // Items without a newsId are dropped.
                        if (!TextUtils.isEmpty(sn.id)) {
                            arraySimpleNews.add(sn);
                        }
                    }
                }
            }
        }
        return arraySimpleNews;
    }

    /**
     * Returns at once and assigns a fixed value to GlobalSetting.szServerDate on a new thread, so
     * a caller that reads the field right after this call may still see its earlier value.
     */
    public static void getServerDate() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalSetting.szServerDate = "2015-11-11";
            }
        });
        thread.start();
    }

    /**
     * Both lookups delegate to BaseService helpers, passing the table name and its code and name
     * columns; the area list uses the Reversal variant and the type list does not.
     */
    public ArrayList<CodeName> queryCarArea() {
        return queryCodeNamesReversal("CarArea", "Code", "Name");
    }

    public ArrayList<CodeName> queryCarType() {
        return queryCodeNames("CarType", "Code", "Name");
    }

    /**
     * Stores one row per CarArea and CarNum pair: a count query decides whether to update the type
     * and VIN of the existing row or insert a new one. Calling it twice for the same plate leaves
     * one row holding the second call's values.
     */
    public void updateCarHistoryQuery(String szArea, String szCarNum, String szCarType, String szVin) {
        String szSql = "select count(*) from CarHistoryQuery where CarArea =? and CarNum=?";
        Object[] params = {szArea, szCarNum};
        int nResult = GlobalSetting.dbMgr.getSimgleIntValue(szSql, params);
        Object[] sqlParams;
        if (nResult > 0) {
            szSql = "update CarHistoryQuery set CarType=?,CarVin=? where CarArea=? and CarNum=?";
            sqlParams = new Object[] {szCarType, szVin, szArea, szCarNum};
        } else {
            szSql = "insert into CarHistoryQuery(CarArea,CarNum,CarType,CarVin) values(?,?,?,?)";
            sqlParams = new Object[] {szArea, szCarNum, szCarType, szVin};
        }
        GlobalSetting.dbMgr.execDEMSql(szSql, sqlParams);
    }

    public ArrayList<CodeName> queryBlurCarNum(String szCarArea, String szStr) {
        ArrayList<CodeName> arrayCodeNames = new ArrayList<>();
        String szSql = "select * from CarHistoryQuery where CarArea = ? and CarNum like ?";
        // The input is wrapped in % wildcards, so "12" matches a stored plate "A123" anywhere in
        // its text, and an empty string matches every plate in that area.
        String[] params = {szCarArea, "%" + szStr + "%"};
        Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql, params);
        while (cursor.moveToNext()) {
            CodeName cn = new CodeName();
            // szCode carries the row id CID, which queryCarInfoById takes back as its argument.
            cn.szCode = cursor.getString(cursor.getColumnIndex("CID"));
            cn.szName = cursor.getString(cursor.getColumnIndex("CarNum"));
            arrayCodeNames.add(cn);
        }
        // The cursor is closed only after every row has been copied out.
        cursor.close();
        return arrayCodeNames;
    }

    /**
     * Reads only the first matching row and returns null when no row has that CID. The CarVin
     * column is copied into szCarVin4.
     */
    public CarInfo queryCarInfoById(String id) {
        CarInfo carInfo = null;
        String szSql = "select * from CarHistoryQuery where CID=?";
        String[] params = {id};
        Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql, params);
        if (cursor.moveToNext()) {
            carInfo = new CarInfo();
            carInfo.szCarArea = cursor.getString(cursor.getColumnIndex("CarArea"));
            carInfo.szCarNum = cursor.getString(cursor.getColumnIndex("CarNum"));
            carInfo.szCarType = cursor.getString(cursor.getColumnIndex("CarType"));
            carInfo.szCarVin4 = cursor.getString(cursor.getColumnIndex("CarVin"));
        }
        cursor.close();
        return carInfo;
    }

    /**
     * Same mapping as queryCarInfoById, keyed on the area and plate pair that
     * updateCarHistoryQuery keeps unique; null when the vehicle was never stored.
     */
    public CarInfo queryCarInfoByAreaNum(String szCarArea, String szCarNum) {
        CarInfo carInfo = null;
        String szSql = "select * from CarHistoryQuery where CarArea=? and CarNum=?";
        String[] params = {szCarArea, szCarNum};
        Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql, params);
        if (cursor.moveToNext()) {
            carInfo = new CarInfo();
            carInfo.szCarArea = cursor.getString(cursor.getColumnIndex("CarArea"));
            carInfo.szCarNum = cursor.getString(cursor.getColumnIndex("CarNum"));
            carInfo.szCarType = cursor.getString(cursor.getColumnIndex("CarType"));
            carInfo.szCarVin4 = cursor.getString(cursor.getColumnIndex("CarVin"));
        }
        cursor.close();
        return carInfo;
    }

}
