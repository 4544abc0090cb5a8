/*
 * A JasperReports scriptlet whose ten lifecycle hooks do nothing; its public helpers turn report
 * values into display text. Numbers become locale-aware two-decimal strings and percentages,
 * second counts become clock strings, and timestamps become date strings in the JVM default time
 * zone. Phone numbers are masked and agent names can be replaced by pseudonyms. Shared state is
 * the locale cached from REPORT_LOCALE for number formats, a resource bundle reloaded per call for
 * translated labels, and a per-instance uid-to-label map. The chat helpers pull a tag out of an
 * XML body and render JSON payloads, returning exception stack traces as text instead of throwing.
 */
package de.calnotor.webapp.reports;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ReportScriptlet extends JRDefaultScriptlet {

	/**
	 * Created on first use by either agent method and shared by both, so a uid keeps the first
	 * label computed for it for as long as this scriptlet instance lives.
	 */
	private Map<String, String> agentDisplaynameMap;

	private static final String ZERO_TIME_STRING = "0:00:00";
	private static final String ZERO_TIME_STRING2 = "0:00' 00''";
	private static final String ZERO_TIME_STRING3 = "00:00:00";

	/**
	 * Every lifecycle callback here is empty, so report filling takes nothing from this class but
	 * its helper methods.
	 */
	@Override
	public void beforeReportInit() throws JRScriptletException {
	}

	@Override
	public void afterReportInit() throws JRScriptletException {
	}

	@Override
	public void beforePageInit() throws JRScriptletException {
	}

	@Override
	public void afterPageInit() throws JRScriptletException {
	}

	@Override
	public void beforeColumnInit() throws JRScriptletException {
	}

	@Override
	public void afterColumnInit() throws JRScriptletException {
	}

	@Override
	public void beforeGroupInit(String groupName) throws JRScriptletException {
	}

	@Override
	public void afterGroupInit(String groupName) throws JRScriptletException {
	}

	@Override
	public void beforeDetailEval() throws JRScriptletException {
	}

	@Override
	public void afterDetailEval() throws JRScriptletException {
	}

	/**
	 * Set by the Locale constructor, or filled lazily by getLocale from the report parameters.
	 */
	private Locale locale = null;

	public ReportScriptlet() {
	};

	public ReportScriptlet(Locale locale) {
		this.locale = locale;
	};

	/**
	 * The cache only holds once a non-null value is stored: if REPORT_LOCALE is absent and null
	 * comes back, the lookup runs again on the next call. German is used only when the lookup
	 * throws. loadResourceBundle does not use this cache.
	 */
	private Locale getLocale() {
		if (locale != null)
			return locale;
		try {
			locale = (Locale) getParameterValue("REPORT_LOCALE");
		} catch (JRScriptletException e) {
			locale = Locale.GERMAN;
		}
		return locale;
	};

	/**
	 * A new format is built on each call; the pattern always prints two decimals and at least one
	 * integer digit, with the separator from the locale, so 12.5 gives "12,50" under German and
	 * "12.50" under English.
	 */
	public DecimalFormat dc() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
		return new DecimalFormat("##0.00", symbols);
	}

	/**
	 * ReportFormat must be present in the map; only the exact lowercase "csv" hides layout
	 * elements.
	 */
	public Boolean printLayoutElements(Map<String, Object> reportParams) {

		String reportFormat = (String) reportParams.get("ReportFormat");
		if (reportFormat.equals("csv"))
			return Boolean.FALSE;
		return Boolean.TRUE;
	}

	/**
	 * Layout is hidden for CSV output and on page 1; every other page of a non-CSV report shows
	 * it.
	 */
	public Boolean printLayoutElementsNotPage1(Map<String, Object> reportParams, Integer nPage) {

		String reportFormat = (String) reportParams.get("ReportFormat");
		if (reportFormat.equals("csv"))
			return Boolean.FALSE;
		if (nPage.equals(1))
			return Boolean.FALSE;
		return Boolean.TRUE;
	}

	public String formatBigDec(BigDecimal n) {
		if (n != null)
			return dc().format(n);
		else
			return dc().format(0.0);
	}

	public String percOfBigDec(BigDecimal n) {
		if (n != null)
			return dc().format(n) + " %";
		else
			return dc().format(0.0) + " %";
	}

	/**
	 * Computes n1 as a percentage of n2 in double arithmetic, so 1 and 3 give 33.333…, formatted
	 * as "33,33 %" under German. A null argument or a zero n2 yields the zero percentage.
	 */
	public String percOfStr(Integer n1, Integer n2) {
		if (n1 != null && n2 != null && n2 != 0) {
			double dRes = n1;
			dRes *= 100;
			dRes /= n2;
			return dc().format(dRes) + " %";
		} else
			return dc().format(0.0) + " %";
	}

	/**
	 * Neither argument may be null, and intValue truncates, so 2.9 counts as 2.
	 */
	public String percOfStrN(Number n1, Number n2) {
		return percOfStr(n1.intValue(), n2.intValue());
	}

	/**
	 * Gives n1's share of the total n1 + n2, so 3 and 1 give 75 %. Nulls count as 0, and two zeros
	 * return the zero percentage instead of dividing by zero.
	 */
	public String percOfSumStr(Integer n1, Integer n2) {
		if (n1 == null)
			n1 = 0;
		if (n2 == null)
			n2 = 0;
		if (n1 == 0 && n2 == 0)
			return dc().format(0.0) + " %";
		double dRes = n1;
		dRes *= 100;
		dRes /= (n1 + n2);
		return dc().format(dRes) + " %";
	}

	/**
	 * Nulls are replaced by a boxed 0 before intValue, so this variant accepts missing values,
	 * unlike percOfStrN.
	 */
	public String percOfSumStrN(Number n1, Number n2) {
		if (n1 == null)
			n1 = 0;
		if (n2 == null)
			n2 = 0;
		return percOfSumStr(n1.intValue(), n2.intValue());
	}

	/**
	 * Integer division truncates the average, so 125 seconds over 2 calls gives 62, shown as
	 * "0:01:02".
	 */
	public String secsToTimeStrAvg(Integer nSeconds, Integer nCalls) {
		if (nSeconds == null)
			return ZERO_TIME_STRING;
		if (nCalls == null || nCalls == 0)
			return ZERO_TIME_STRING;
		return secsToTimeStr(nSeconds / nCalls);
	}

	/**
	 * Adds both durations before averaging; only a missing or zero call count short-circuits,
	 * while null durations count as 0.
	 */
	public String secsToTimeStrAvg2(Integer nSeconds1, Integer nSeconds2, Integer nCalls) {
		if (nSeconds1 == null)
			nSeconds1 = 0;
		if (nSeconds2 == null)
			nSeconds2 = 0;
		if (nCalls == null || nCalls == 0)
			return ZERO_TIME_STRING;
		return secsToTimeStr((nSeconds1 + nSeconds2) / nCalls);
	}

	public Integer secsToIntAvg(Integer nSeconds, Integer nCalls) {
		if (nSeconds == null)
			return 0;
		if (nCalls == null || nCalls == 0)
			return 0;
		return (nSeconds / nCalls);
	}

	public Integer sumIntSafe2(Integer n1, Integer n2) {
		if (n1 == null)
			n1 = 0;
		if (n2 == null)
			n2 = 0;
		return n1 + n2;
	}

	public Integer sumIntSafe3(Integer n1, Integer n2, Integer n3) {
		if (n1 == null)
			n1 = 0;
		if (n2 == null)
			n2 = 0;
		if (n3 == null)
			n3 = 0;
		return n1 + n2 + n3;
	}

	/**
	 * Hours are neither padded nor wrapped at a day, so 90061 seconds gives "25:01:01"; minutes
	 * and seconds always get two digits.
	 */
	public String secsToTimeStr(Integer nSeconds) {
		if ((nSeconds == null) || (nSeconds.equals(0)))
			return ZERO_TIME_STRING;
		int nH = nSeconds / 3600;
		int nS = nSeconds % 3600;
		int nM = nS / 60;
		nS = nS % 60;
		StringBuilder retString = new StringBuilder();
		retString.append(nH).append(":").append(new DecimalFormat("00").format(nM)).append(":").append(new DecimalFormat("00").format(nS));
		return retString.toString();
	}

	/**
	 * Takes two arguments, unlike the three-argument overload above, and produces the
	 * minute/second-mark format of secsToTimeStr2 rather than colons.
	 */
	public String secsToTimeStrAvg2(Integer nSeconds, Integer nCalls) {
		if (nSeconds != null && nCalls != null && nCalls != 0)
			return secsToTimeStr2(nSeconds / nCalls);
		else
			return ZERO_TIME_STRING2;
	}

	/**
	 * Same split as secsToTimeStr with different separators, so 3725 seconds gives "1:02' 05''".
	 */
	public String secsToTimeStr2(Integer nSeconds) {
		if ((nSeconds == null) || (nSeconds.equals(0)))
			return ZERO_TIME_STRING2;
		int nH = nSeconds / 3600;
		int nS = nSeconds % 3600;
		int nM = nS / 60;
		nS = nS % 60;
		StringBuilder retString = new StringBuilder();
		retString.append(nH).append(":").append(new DecimalFormat("00").format(nM)).append("' ").append(new DecimalFormat("00").format(nS)).append("''");
		return retString.toString();
	}

	/**
	 * The bundle is loaded and the day abbreviation read before the zero check, so a missing key
	 * throws even for zero input. For 93784 seconds: 26 hours make 1 day and 2 hours, and the
	 * remaining 184 seconds make 3 minutes and 4 seconds, giving "1" + abbreviation + " 2:03:04".
	 */
	public String secsToTimeStrWithDays(Integer nSeconds) {
		ResourceBundle resourceBundle = loadResourceBundle();
		String strDay = resourceBundle.getString("Statistics.Reports.DayShortCut");
		if ((nSeconds == null) || (nSeconds.equals(0)))
			return ZERO_TIME_STRING;
		int nH = nSeconds / 3600;
		int nD = nH / 24;
		nH = nH % 24;
		int nS = nSeconds % 3600;
		int nM = nS / 60;
		nS = nS % 60;
		StringBuilder retString = new StringBuilder();
		if (nD > 0)
			retString.append(nD).append(strDay).append(" ");
		retString.append(nH).append(":").append(new DecimalFormat("00").format(nM)).append(":").append(new DecimalFormat("00").format(nS));
		return retString.toString();
	}

	public String secsToTimeStrN(Number nSeconds) {
		if (nSeconds == null)
			return secsToTimeStr(0);
		return secsToTimeStr(nSeconds.intValue());
	}

	/**
	 * Unlike secsToTimeStr, hours are padded to two digits, so 3725 gives "01:02:05"; 100 hours
	 * still print in full as "100:00:00" because "00" is a minimum width.
	 */
	public String timeToTimeStr(Integer nSeconds) {
		if ((nSeconds == null) || (nSeconds.equals(0)))
			return ZERO_TIME_STRING3;
		int nH = nSeconds / 3600;
		int nS = nSeconds % 3600;
		int nM = nS / 60;
		nS = nS % 60;
		StringBuilder retString = new StringBuilder();
		retString.append(new DecimalFormat("00").format(nH)).append(":").append(new DecimalFormat("00").format(nM)).append(":").append(new DecimalFormat("00").format(nS));
		return retString.toString();

	}

	/**
	 * The timestamp must not be null. The Calendar round trip keeps the same instant; the pattern
	 * formats it in the default time zone and locale.
	 */
	public String dtToDtStr(Timestamp ts) {
		SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}

	public String dtToDtStrWithSeconds(Timestamp ts) {
		SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}

	/**
	 * Formats the current moment, not a report value.
	 */
	public String dtToDtStrWithSeconds() {
		SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return sd.format(cal.getTime());
	}

	public String dtToTimeStr(Timestamp ts) {
		SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}

	public String dtToDateStr(Timestamp ts) {
		SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}

	/**
	 * A null or zero divisor yields "0:00:00" rather than an exception; the quotient is truncated
	 * like the other averages.
	 */
	public String secsAvgToTimeStr(Integer nSeconds, Integer nDivisor) {
		if ((nSeconds == null) || (nDivisor == null) || (nDivisor == 0))
			return secsToTimeStr(0);
		return secsToTimeStr(nSeconds / nDivisor);
	}

	public String secsAvgToTimeStrN(Number nSeconds, Number nDivisor) {
		return secsAvgToTimeStr(nSeconds.intValue(), nDivisor.intValue());
	}

	/**
	 * A missing last name returns an empty string even when a first name is present.
	 */
	public String strLastFirstName(String strLastName, String strFirstName) {
		if (strLastName == null)
			return "";
		if ((strFirstName == null) || (strFirstName.equals("")))
			return strLastName;
		return strLastName + ", " + strFirstName;
	}

	/**
	 * Month and day are padded to two digits, so month 3 becomes "03" and day 12 stays "12"; the
	 * year is written unpadded. No argument may be null.
	 */
	public String dayMonthYearToYdotMdotD(Integer nYear, Integer nMonth, Integer nDay) {
		String strRes = nMonth.toString();
		if (strRes.length() < 2)
			strRes = "0".concat(strRes);
		String strRes2 = nDay.toString();
		if (strRes2.length() < 2)
			strRes2 = "0".concat(strRes2);
		strRes = nYear.toString().concat("-").concat(strRes).concat("-").concat(strRes2);

		return strRes;
	}

	public String dayMonthYearToYdotMdotDN(Number nYear, Number nMonth, Number nDay) {
		return dayMonthYearToYdotMdotD(nYear.intValue(), nMonth.intValue(), nDay.intValue());
	}

	/**
	 * Same padding as the day variant, but the day part is left out.
	 */
	public String monthYearToYdotM(Integer nYear, Integer nMonth) {
		String strRes = nMonth.toString();
		if (strRes.length() < 2)
			strRes = "0".concat(strRes);
		strRes = nYear.toString().concat("-").concat(strRes);
		return strRes;
	}

	public String monthYearToYdotMN(Integer nYear, Integer nMonth) {
		return monthYearToYdotM(nYear.intValue(), nMonth.intValue());
	}

	/**
	 * The first true flag wins in the order national, international, internal, mobile, payphone.
	 * Each flag must be non-null, and all false yields an empty string.
	 */
	public String callTypeToString(Boolean bInternal, Boolean bInternational, Boolean bMobile, Boolean bNational, Boolean bPayphone) {
		ResourceBundle resourceBundle = loadResourceBundle();
		if (bNational.booleanValue())
			return resourceBundle.getString("Statistics.Reports.ItemisedCallDetail.National");

		if (bInternational.booleanValue())
			return resourceBundle.getString("Statistics.Reports.ItemisedCallDetail.International");

		if (bInternal.booleanValue())
			return resourceBundle.getString("Statistics.Reports.ItemisedCallDetail.Internal");

		if (bMobile.booleanValue())
			return resourceBundle.getString("Statistics.Reports.ItemisedCallDetail.Mobile");
		if (bPayphone.booleanValue())
			return resourceBundle.getString("Statistics.Reports.ItemisedCallDetail.Payphone");
		return "";
	}

	/**
	 * Result has scale 2 rounded half up, so 1/3 gives 0.33, 2/3 gives 0.67 and 5/8 gives 0.63. A
	 * zero divisor throws ArithmeticException.
	 */
	public BigDecimal divide(Integer lDividend, Integer lDivisor) {
		BigDecimal result, dividend, divisor;
		dividend = BigDecimal.valueOf(lDividend);
		divisor = BigDecimal.valueOf(lDivisor);
		result = dividend.divide(divisor, 2, RoundingMode.HALF_UP);
		return result;
	}

	public BigDecimal divideN(Number lDividend, Number lDivisor) {
		return divide(lDividend.intValue(), lDivisor.intValue());
	}

	/**
	 * Replaces the last three characters, so "12345" becomes "12xxx"; anything shorter than three
	 * characters becomes just "xxx".
	 */
	public String telephoneNumberX3(String source) {
		if (source.length() >= 3)
			return source.substring(0, source.length() - 3).concat("xxx");
		return "xxx";
	}

	/**
	 * A period that is not a number leaves periodNumeric at 1 and falls into the last branch.
	 * Granularity is tested by substring, so "16" also matches "6".
	 */
	public String dateConvertDependOnGranularityAndPeriod(Timestamp ts, String granularity, String period) {
		int periodNumeric = 1;
		try {
			periodNumeric = Integer.valueOf(period);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		SimpleDateFormat sd;
		// Periods 3–6 and 12–15 show a date for granularity 6 or 7, otherwise time and date.
		if ((periodNumeric >= 3 && periodNumeric <= 6) || (periodNumeric >= 12 && periodNumeric <= 15)) {
			if (granularity.contains("6") || granularity.contains("7")) {
				sd = new SimpleDateFormat("dd.MM.yyyy");
			} else {
				sd = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
			}
		} else if (periodNumeric >= 7) {
			if (granularity.contains("8")) {
				sd = new SimpleDateFormat("MMMM");
			} else {
				if (granularity.contains("6") || granularity.contains("7")) {
					sd = new SimpleDateFormat("dd.MM.yyyy");
				} else {
					sd = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
				}
			}
		} else {
			if (granularity.contains("6")) {
				sd = new SimpleDateFormat("dd.MM.yyyy");
			} else {
				sd = new SimpleDateFormat("HH:mm:ss");
			}
		}
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}

	/**
	 * Modes "1" to "6" are compared as strings, and visibilityANumber must not be null; any other
	 * mode leaves the text empty, which becomes the unknown-number label below. Example: mode "2",
	 * not restricted, "12345" gives "12***"; the same call with presentationRestricted 1 gives the
	 * unknown label.
	 */
	public String getANumberPresentation(String visibilityANumber, int presentationRestricted, String aNumber) {

		String aNumberPresentation = new String();

		if (visibilityANumber.equals("1")) {
			aNumberPresentation = "***";
		} else if (visibilityANumber.equals("2")) {
			if (presentationRestricted == 1) {
				aNumberPresentation = "";
			} else {
				if (aNumber.length() >= 3) {
					aNumberPresentation = aNumber.substring(0, aNumber.length() - 3) + "***";
				} else {
					aNumberPresentation = "***";
				}
			}
		} else if (visibilityANumber.equals("3")) {

			if (aNumber.length() >= 3) {
				aNumberPresentation = aNumber.substring(0, aNumber.length() - 3) + "***";
			} else {
				aNumberPresentation = "***";
			}
		} else if (visibilityANumber.equals("4")) {
			if (presentationRestricted == 1) {
				aNumberPresentation = "";
			} else {
				aNumberPresentation = aNumber;
			}
		} else if (visibilityANumber.equals("5")) {
			if ((presentationRestricted == 1) && (aNumber.length() >= 3)) {
				aNumberPresentation = aNumber.substring(0, aNumber.length() - 3) + "***";
			} else if (presentationRestricted == 1) {
				aNumberPresentation = "***";
			} else {
				aNumberPresentation = aNumber;
			}
		} else if (visibilityANumber.equals("6")) {
			aNumberPresentation = aNumber;
		}

		// Trimming before the emptiness check means a blank number also falls back to the
		// translated unknown label.
		aNumberPresentation = aNumberPresentation.trim();
		if (aNumberPresentation.isEmpty()) {
			ResourceBundle resourceBundle = loadResourceBundle();
			aNumberPresentation = resourceBundle.getString("Reports.Number.Unknown");
		}
		return aNumberPresentation;
	}

	/**
	 * A group name takes priority and returns at once; only without one does the root number route
	 * to the service-number label, and with neither the result is empty.
	 */
	public String AcdGroupsEntry_GetStandardAcdDisplayName(String groupName, Integer groupNumber, String rootNumber, String name, String name2) {
		StringBuilder nameDisplayed = new StringBuilder();
		if (groupName != null) {
			nameDisplayed.append(groupName);
			if (groupNumber != null)
				nameDisplayed.append(" (").append(groupNumber.toString()).append(")");
			return nameDisplayed.toString();
		}
		if (rootNumber != null)
			return ServiceNumbers_GetStandardDisplayName(rootNumber, name, name2);
		return "";
	}

	/**
	 * Parts are appended independently, so a missing name with number 7 yields " (7)" with a
	 * leading space.
	 */
	public String AcdGroups_GetStandardAcdDisplayName(String groupName, Integer groupNumber) {
		StringBuilder nameDisplayed = new StringBuilder();
		if (groupName != null)
			nameDisplayed.append(groupName);
		if (groupNumber != null)
			nameDisplayed.append(" (").append(groupNumber.toString()).append(")");
		return nameDisplayed.toString();
	}

	/**
	 * Builds "name, firstName (agentNumber)", leaving out empty parts; "A", "B", "42" gives "A, B
	 * (42)".
	 */
	public String Users_GetStandardAcdDisplayName(String name, String firstName, String agentNumber) {
		StringBuilder nameDisplayed = new StringBuilder();
		if (name != null)
			nameDisplayed.append(name);
		if (firstName != null && !firstName.isEmpty())
			nameDisplayed.append(", ").append(firstName);
		if (agentNumber != null && !agentNumber.isEmpty())
			nameDisplayed.append(" (").append(agentNumber).append(")");
		return nameDisplayed.toString();
	}

	/**
	 * Hashes the string form of a Random seeded with the current time and hex-encodes the 16-byte
	 * digest into 32 characters, of which the first length are kept after "Agent ". length must
	 * lie between 0 and 32 or substring throws.
	 */
	public String Get_RandomString(Integer length) {
		String result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(new Random(new Date().getTime()).toString().getBytes());
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "Agent " + result.substring(0, length);
	}

	/**
	 * The first call for a uid decides its label; later calls return the cached label whatever the
	 * depersonalized flag says. A uid first cached by the truncated variant returns that variant's
	 * label here.
	 */
	public String Get_ACDAgentDepersonalized(String uid, String name, String firstName, String agentNumber,
			Boolean depersonalized) {
		if (agentDisplaynameMap == null)
			agentDisplaynameMap = new HashMap<String, String>();

		String mapHit = agentDisplaynameMap.get(uid);
		String result = null;
		if (mapHit != null)
			result = mapHit;
		else {
			if (Boolean.TRUE.equals(depersonalized))
				result = Get_RandomString(8);
			else
				result = Users_GetStandardAcdDisplayName(name, firstName, agentNumber);
			agentDisplaynameMap.put(uid, result);
		}
		return result;
	}

	/**
	 * Pseudonyms here carry 15 hex digits, 21 characters in all, so a length below 21 cuts them,
	 * for example length 10 keeps "Agent " plus four digits. Truncation applies only to the
	 * returned value; the cache keeps the full label.
	 */
	public String Get_ACDAgentDepersonalizedTruncated(String uid, String name, String firstName, Boolean depersonalized,
			Integer length) {
		if (agentDisplaynameMap == null)
			agentDisplaynameMap = new HashMap<String, String>();

		String mapHit = agentDisplaynameMap.get(uid);
		String result = null;
		if (mapHit != null)
			result = mapHit;
		else {
			if (Boolean.TRUE.equals(depersonalized)) {
				result = Get_RandomString(15);
			} else {
				result = Users_GetDisplay_Name_FirstName(name, firstName);
			}
			agentDisplaynameMap.put(uid, result);
		}
		// The cut applies only when the name is longer than 15 characters and than length, so a
		// name of up to 15 characters is never shortened here, even when length is smaller.
		if (length != null && result.length() > 15 && result.length() > length) {
			result = result.substring(0, length);
		}
		return result;
	}

	public String Users_GetDisplay_Name_FirstName(String name, String firstName) {
		StringBuilder nameDisplayed = new StringBuilder();
		if (name != null)
			nameDisplayed.append(name);
		if (firstName != null && !firstName.isEmpty())
			nameDisplayed.append(", ").append(firstName);

		return nameDisplayed.toString();
	}

	/**
	 * Reads REPORT_LOCALE on every call; if the lookup throws or yields null, the bundle for the
	 * JVM default locale is used rather than the German fallback of getLocale.
	 */
	private ResourceBundle loadResourceBundle() {
		Locale reportLocale = null;
		try {
			reportLocale = (Locale) getParameterValue("REPORT_LOCALE");
		} catch (JRScriptletException e) {
			e.printStackTrace();
		}
		ResourceBundle resourceBundle = null;
		if (reportLocale != null) {
			resourceBundle = ResourceBundle.getBundle("de.calnotor.portal.reports.resources.reportmessages", reportLocale);
		} else {
			resourceBundle = ResourceBundle.getBundle("de.calnotor.portal.reports.resources.reportmessages");
		}
		return resourceBundle;
	}

	public String addPercentSymbol_OptionReport(String output, boolean percentValues)
	{
		if(percentValues)
			return output.concat(" (%)");
		return output;
	}

	/**
	 * Returns the raw percentage for later formatting, so 1 and 4 give 25.0. Neither argument may
	 * be null, and a zero divisor yields 0.0.
	 */
	public Double getPercentValues_OptionReport(Integer n1, Integer n2)
	{
		if (n2 == 0) {
			return new Double(0.0);
		}
		double dRes = n1;
		dRes *= 100;
		dRes /= n2;
		return dRes;
	}
	
	public String getPercentFormat(Double number) {

		return dc().format(number);

	}
	
	public String getPercentFormatWithPercentSymbol(Double number) {

		return dc().format(number).concat(" %");

	}
	
	/**
	 * A non-empty name is preferred over the root number; name2 is appended in parentheses after
	 * whichever was used, or alone when both are missing.
	 */
	public String ServiceNumbers_GetStandardDisplayName(String rootNumber, String name, String name2) {

		StringBuilder label = new StringBuilder();
		if (name != null && !"".equals(name))
			label.append(name);
		else if (rootNumber != null) {
			label.append(rootNumber);
		}

		if (name2 != null && ! "".equals(name2))
			label.append(" (").append(name2).append(")");
		return label.toString();


	}

	/**
	 * Writes one line per entry, indenting two spaces per level; a nested object ends its key line
	 * with ": " and lists its entries one level deeper. {"a":1,"b":{"c":2}} gives "a: 1", "b: "
	 * and "  c: 2" as separate lines. Key order follows the map's iteration order, not the source
	 * text.
	 */
	private static void printJsonObject(StringBuilder buf, JSONObject jsonObj, int level) {
		for (Object key : jsonObj.keySet()) {
			String keyString = (String) key;
			buf.append(StringUtils.repeat(" ", level * 2));
			buf.append(keyString);
			buf.append(": ");
			Object value = jsonObj.get(keyString);
			if (value instanceof JSONObject) {
				buf.append("\n");
				printJsonObject(buf, (JSONObject) value, level + 1);
			} else {
				buf.append(String.valueOf(value));
				buf.append("\n");
			}
		}
	}

	/**
	 * Writes everything on one line, ending each entry with ";" and still inserting indentation
	 * spaces, so the same input gives "a: 1;b:   c: 2;;", where the final ";" closes the outer
	 * entry.
	 */
	private static void printJsonObject2(StringBuilder buf, JSONObject jsonObj, int level) {
		for (Object key : jsonObj.keySet()) {
			String keyString = (String) key;
			buf.append(StringUtils.repeat(" ", level * 2));
			buf.append(keyString);
			buf.append(": ");
			Object value = jsonObj.get(keyString);
			if (value instanceof JSONObject) {
				printJsonObject2(buf, (JSONObject) value, level + 1);
			} else {
				buf.append(String.valueOf(value));
			}
			buf.append(";");
		}
	}

	/**
	 * A top-level value that is not an object, such as an array, yields an empty string. Any parse
	 * failure returns the stack trace as the text.
	 */
	public String jsonToString(String json) {

		try {
			StringBuilder buf = new StringBuilder();
			JSONParser parser = new JSONParser();
			Object value = parser.parse(json);
			if (value instanceof JSONObject) {
				printJsonObject(buf, (JSONObject) value, 0);
			}

			return buf.toString();
		} catch (Exception e) {				
			return ExceptionUtils.getStackTrace(e);
		}
	}

	public String jsonToString2(String json) {

		try {
			StringBuilder buf = new StringBuilder();
			JSONParser parser = new JSONParser();
			Object value = parser.parse(json);
			if (value instanceof JSONObject) {
				printJsonObject2(buf, (JSONObject) value, 0);
			}

			return buf.toString();
		} catch (Exception e) {				
			return ExceptionUtils.getStackTrace(e);
		}
	}


	/**
	 * Takes the first element with the tag below the root and returns only the text of its first
	 * child node, so mixed content after a child element is dropped. A missing tag causes an
	 * exception whose stack trace is returned as the result.
	 */
	public static String getXMLTag(String body, String tag) {
		try {										
			DocumentBuilderFactory dbFactory =  DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities are resolved
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(body)));
			Element element = doc.getDocumentElement();
			return element.getElementsByTagName(tag).item(0).getFirstChild().getTextContent();

		} catch (Exception e) {				
			return ExceptionUtils.getStackTrace(e);
		}
	}


	/**
	 * Uses the following tags:
	 * - text: for chat and history events
	 * - pdata: for custom events
	 */
	public String ChatEventToString(String type, String body) {

		try {
			switch (type) {
			case "chat":
				return getXMLTag(body, "text");

			case "history":
				return getXMLTag(body, "text");

			case "event":
				String pdata = getXMLTag(body, "pdata");
				return jsonToString(pdata);					

			default:
				return body;
			}
		} catch (Exception e) {				
			return ExceptionUtils.getStackTrace(e);
		}
	}

	/**
	 * Uses the following tags:
	 * - text: for chat and history events
	 * - pdata: for custom events
	 */
	public String ChatEventToString2(String type, String body) {

		try {
			switch (type) {
			case "chat":
				return getXMLTag(body, "text");

			case "history":
				return getXMLTag(body, "text");

			case "event":
				String pdata = getXMLTag(body, "pdata");
				return jsonToString2(pdata);
				

			default:
				return body;
			}
		} catch (Exception e) {				
			return ExceptionUtils.getStackTrace(e);
		}
	}

	/**
	 * Unlike the other timestamp helpers, a null timestamp gives an empty string instead of an
	 * exception.
	 */
	public String chatTime(Timestamp ts) {
		if (ts == null) return "";
			SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(ts);
		return sd.format(cal.getTime());
	}
}
