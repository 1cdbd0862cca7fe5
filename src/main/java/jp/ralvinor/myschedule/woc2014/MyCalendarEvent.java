/*
 * Holds one calendar event in public fields that callers read and set directly.
 */
package jp.ralvinor.myschedule.woc2014;

import java.util.Calendar;

/* ----------------------------------------------------------------------------------
 * 機能  ：カレンダーイベントの情報
 * ---------------------------------------------------------------------------------- */
class MyCalendarEvent {

	public String   title_         ;
	public String   eventLocation_ ;
	public String   description_   ;
	public Calendar dtstart_       ;
	public Calendar dtend_         ;
	public int      alert_         ;
	public int      alertTime_     ;

	/**
	 * Defaults are empty text, start and end both at the moment of creation, and both alert values
	 * zero.
	 */
	public MyCalendarEvent() {
		title_         = ""    ;
		eventLocation_ = ""    ;
		description_   = ""    ;
		dtstart_       = Calendar.getInstance() ;
		dtend_         = Calendar.getInstance() ;
		alert_         = 0     ;
		alertTime_     = 0     ;
	}
}
