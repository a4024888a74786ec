/*
 * Sorts date strings and BookRecord lists in place and turns second or millisecond counts into
 * zero-padded clock strings. sortDateList parses each record's sentence ID, minus ".mp3", with the
 * shared hyphen-separated date pattern. The formatters split a count into hours, minutes and
 * seconds the same way, and the two millisecond formatters drop whole hours and show only minutes
 * and seconds.
 */
package com.talneza.molishuwu.util;

import com.talneza.molishuwu.model.BookRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SortUtil {

	private DateFormat sdf= new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	        /** 
	         * 对时间排序
	         */  
	        public  String[] sortDate( String[] dates) { 
	             // Sorts the passed array itself and returns the same reference. Nulls come first,
	             // then String.compareTo, which follows time order only when all strings share one
	             // fixed-width format.
	             Arrays.sort(dates, new Comparator<String>() {  
	                public int compare( String d1, String d2) {
	                     if(d1 == null && d2 == null) {
	                         return 0;  
	                    }  
	                     if(d1 == null) {
	                         return -1;  
	                    }  
	                     if(d2 == null) {
	                         return 1;  
	                    }  
	                     return d1.compareTo(d2);
	                }  
	            });
	             return dates;
	        }

			public List<BookRecord> sortDateList(List<BookRecord> recordList) {
			// Sorts the caller's list in place. A null record, a null ID or an ID the pattern
			// cannot parse counts as null; these come first and compare equal to each other.
			Collections.sort(recordList, new Comparator<BookRecord>() {
				@Override
				public int compare(BookRecord o1, BookRecord o2) {
					Date d1 = null;
					if (o1 != null && o1.getSentenceID() != null) {
						try {
							d1 = sdf.parse(o1.getSentenceID().replace(".mp3", ""));
						} catch (ParseException e) {
						}
					}
					Date d2 = null;
					if (o2 != null && o2.getSentenceID() != null) {
						try {
							d2 = sdf.parse(o2.getSentenceID().replace(".mp3", ""));
						} catch (ParseException e) {
						}
					}
					if (d1 == null && d2 == null) {
						return 0;
					}
					if (d1 == null) {
						return -1;
					}
					if (d2 == null) {
						return 1;
					}
					return d1.compareTo(d2);
				}
			});
			return recordList;
		}

		public String[] secondToHMS(int second) {
			String[] time = new String[3];
		  int h = 0;
		  int m = 0;
		  int s = 0;
		  //second 秒
		  int temp = second % 3600;
		  if (second >= 3600) {
			     h = second / 3600;
			  if (temp != 0) {
					 if (temp >= 60) {
				         m = temp / 60;
				  	 if (temp % 60 != 0) {
					         s = temp % 60;
					 }
				  	 } else {
					    s = temp;
					 }
				}
		  } else {
			     m = second / 60;
			     if (second % 60 != 0) {
				s = second % 60;
				     }
			}
		  // Padding only adds a leading zero below 10, so 100 hours shows as "100". A negative
		  // count gives a field such as "0-5"; only secondToHMSStr checks for negatives.
		  time[0] = (h<10)?("0"+h):(h+"");
		  time[1] = (m<10)?("0"+m):(m+"");
		  time[2] = (s<10)?("0"+s):(s+"");
		  return time;
		}

	    public String secondToHMSStr(int second) {
		String time ;
			if (second < 0) {
				time = "00:00:00";
			} else {
				int h = 0;
				int m = 0;
				int s = 0;
				//second 秒
				int temp = second % 3600;
					if (second >= 3600) {
						h = second / 3600;
						if (temp != 0) {
							if (temp >= 60) {
								m = temp / 60;
								if (temp % 60 != 0) {
									s = temp % 60;
								}
							} else {
								s = temp;
							}
						}
					} else {
						m = second / 60;
						if (second % 60 != 0) {
							s = second % 60;
						     }
					}
				// 3725 gives "01:02:05".
				time = (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
			}
				return time;
		}

		public String secondToMSMStr(long mSecond) {
			String time ;
			if (mSecond < 0) {
				time = "00'00\"00";
			} else {
				// Example: 61250 ms gives 61 s, m 1, s 1 and tenths 2, so 01'01"2. From 3600 s on
				// the hours are dropped: 3725000 ms gives 02'05"0.
				long second = mSecond / 1000;
				long m = 0;
				long s = 0;
				//second 秒
				long temp = second % 3600;
				if (second >= 3600) {
					if (temp != 0) {
						if (temp >= 60) {
							m = temp / 60;
							if (temp % 60 != 0) {
								s = temp % 60;
							}
						} else {
							s = temp;
						}
					}
				} else {
					m = second / 60;
					if (second % 60 != 0) {
						s = second % 60;
					}
				}
				time = (m < 10 ? "0" + m : m) + "'" + (s < 10 ? "0" + s : s) + "\"" + (mSecond % 1000)/100;
			}
			return time;
		}

		public String secondToMSStr(long mSecond) {
			String time ;
			if (mSecond < 0) {
				time = "00'00";
			} else {
				long second = mSecond / 1000;
				long m = 0;
				long s = 0;
				//second 秒
				long temp = second % 3600;
				if (second >= 3600) {
					if (temp != 0) {
						if (temp >= 60) {
							m = temp / 60;
							if (temp % 60 != 0) {
								s = temp % 60;
							}
						} else {
							s = temp;
						}
					}
				} else {
					m = second / 60;
					if (second % 60 != 0) {
						s = second % 60;
					}
				}
				// 61250 ms gives 01'01; hours are dropped as in secondToMSMStr.
				time = (m < 10 ? "0" + m : m) + "'" + (s < 10 ? "0" + s : s);
			}
			return time;
		}
}
