/*
 * Static helpers for formatting byte sizes and time spans, parsing numbers, running regular
 * expressions over strings, and reading month records stored as "month:value" strings. The record
 * readers getRecords and isMonth parse each field through getInt, so a part that is not a number
 * reads as 0 instead of throwing. getYuan is built on getRex, which returns the first match. Apart
 * from the two Object casts at the end, every method is self-contained and keeps no shared state.
 */
package com.ixrara.android.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 各种通用的工具类
 */
public class ComUtil {

    /**
     * Byte sizes of one kilobyte and one megabyte, the divisors used by both format methods.
     */
    private static final int KB = 1024; // 定义K
    private static final int MB = 1048576; // 定义MB

    // 格式化单位
    public static String formatByte(long bytes) {
        DecimalFormat df = new DecimalFormat("0.0");
        StringBuffer sbuf = new StringBuffer();
        // Sizes from 100 KB (102400 bytes) upward are shown in MB with one decimal, so 204800
        // bytes gives "0.2 M" and 51200 bytes gives "50.0 K".
        if (bytes >= KB * 100) {
            sbuf.append(df.format(bytes *1.0f / MB)).append(" M");
        }else {
            sbuf.append(df.format(bytes * 1.0f / KB)).append(" K");
        }

        return sbuf.toString();
    }

    // 格式化单位
    public static String formatByte2(long bytes) {
        DecimalFormat df = new DecimalFormat("0.00");
        StringBuffer sbuf = new StringBuffer();
        // The switch to MB comes later here, at 600 KB, with two decimals and no space: 614400
        // bytes gives "0.59M".
        if (bytes >= KB * 600) {
            sbuf.append(df.format(bytes * 1.0f / MB)).append("M");
        }else {
            sbuf.append(df.format(bytes * 1.0f / KB)).append("K");
        }

        return sbuf.toString();
    }
    /**
     * 从字符串中读出优惠金额，
     * @param str
     * @return 优惠金额
     */
    public static int getYuan(String str){
    	int yuan=0;
    	if (str != null && str.length() > 0) {
			// Only the first run of digits followed by 元 is used, so "满100元减20元" yields 100; with
			// no match the result stays 0.
			String matchStr=getRex(str,"\\d+元");
			if(matchStr!=null){
				try{
					yuan=Integer.parseInt(matchStr.replace("元", ""));
				}catch(Exception e){					
				}
			}
    	}
    	return yuan;
    }
    /**
     * 判断记录中的月份是不是指定的月份
     */
    public static boolean isMonth(int month,String monthTipSetting) {
    	boolean isCurMonth=false;
    	if(monthTipSetting!=null&&monthTipSetting.length()>0){
	    	String[] records = monthTipSetting.split(":");
	    	// Only the field before the first colon is compared, so "3:5" and "3" both match month
	    	// 3.
	    	if (records != null && records.length >= 1) {
	    		int m = ComUtil.getInt(records[0]);	    
	    		if(m==month){
	    			isCurMonth=true;
	    		}
	    	}
    	}
    	return isCurMonth;
    }
    /**
     * 从月记录数据中，找出对应月的提醒总数
     */
    public static int getRecords(int month,String tipInfos){
    	int count=0;
    	if(tipInfos!=null&&tipInfos.length()>0){
    		String[] records = tipInfos.split(":");
    		// The record must have exactly two fields: "3:5" with month 3 gives 5, while "3:5:1"
    		// or "3" gives 0.
    		if (records != null && records.length == 2) {
    			int m = ComUtil.getInt(records[0]);	    			
    			if(m==month){
    				count=ComUtil.getInt(records[1]);
    			}
			}
    	}
       	return count;
    }
    /**
     * 将字符串转换为double，失败返回0
     * 
     * @param str 要转换的String
     * @return double 转换后的值
     */
    public static double getDouble(String str) {
        double d = 0;
        if (null != str) {
            try {
                d = Double.parseDouble(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return d;
    }

    /**
     * 将字符串转换为int，失败返回0
     * 
     * @param str 要转换的String
     * @return int 转换后的值
     */
    public static int getInt(String str) {
        int i = 0;
        if (null != str) {
            try {
                i = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return i;
    }

    /**
     * 进行正则表达式的相匹配
     * @return List
     */
    public static List<String> getRexs(String str,String regEx){
    	List<String> list = new ArrayList<String>();
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // Uses find, so every non-overlapping match anywhere in the string is collected in order;
        // the list is empty when nothing matches.
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }
    
    /**
     * Returns the first match found anywhere in the string, or null when there is none; the
     * pattern is compiled again on each call.
     */
    public static String getRex(String str,String regEx){
    	String tmp=null;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            tmp=m.group();
        }
        return tmp;
    }
    
    /**
     * True when any part of the string matches, not only when the whole string does.
     */
    public static boolean isRex(String str,String regEx){
    	boolean b=false;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
        	b=true;
        }
        return b;
    }
    
    public static int diffDay(Calendar startDate,Calendar endDate){
    	int count=0;
    	if(startDate!=null&&endDate!=null){
	        int startYear=startDate.get(Calendar.YEAR);
	        int endYear=endDate.get(Calendar.YEAR); 
	        // Within one year, the result is the difference in day-of-year and is negative when
	        // endDate is earlier.
	        if(startYear==endYear){
	        	count=endDate.get(Calendar.DAY_OF_YEAR)-startDate.get(Calendar.DAY_OF_YEAR);
	        }else{
	        	Calendar cl=Calendar.getInstance();
	        	// Adds the real length (365 or 366) of each year from startYear up to but not
	        	// including endYear. For example, from day 365 of a 365-day year to day 1 of the
	        	// next year gives 1 + 365 - 365 = 1.
	        	for(int i=startYear;i<endYear;i++){
	        		cl.set(Calendar.YEAR,i);
	        		count+=cl.getActualMaximum(Calendar.DAY_OF_YEAR);
	        	}
	        	count = endDate.get(Calendar.DAY_OF_YEAR)+count-startDate.get(Calendar.DAY_OF_YEAR);
	        }
    	}
        return count;
    }
    public static String getWeekOfDate(Date dt) { 
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"}; 
        Calendar cal = Calendar.getInstance(); 
        cal.setTime(dt); 
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes the Sunday-first array
        // directly.
        int w = cal.get(Calendar.DAY_OF_WEEK)-1;
        if (w < 0) w = 0; 
        return weekDays[w]; 
    } 
    public static String diffTime(long start,long end){
    	long diff=end-start;
		if(diff<=0)
			return "0天0时0分";
		// Whole days, hours and minutes are peeled off in turn and leftover seconds are dropped:
		// 90061000 ms gives "1天1时1分".
		long day = diff / (24 * 60 * 60 * 1000); 
		diff=diff-day*1000*60*60*24;
		long hou = diff / (60 * 60 * 1000); 
		diff=diff-hou*1000*60*60;
		long min = diff / ( 60 * 1000);
		diff=diff-min*1000*60;
		return String.format("%d天%d时%d分", day,hou,min);
    }
    
    /**
     * 将object转换为字符串,null则返回空字符串
     */
   
    public static String ObjectToString(Object obj) {
    	
        // Null gives ""; any other object is cast to String.
        return (String) (obj == null ? "" : obj);
    }
    
    
    /**
     * 将object转换为int,null则返回0
     */
   
    public static int ObjectToInt(Object obj) {
    	
        // Null gives 0; any other object is unboxed as an Integer.
        return (Integer) (obj == null ? 0 : obj);
    }
}
