/*
 * Checks ReportScriptlet's formatting, masking and naming rules in two ways. The jobs.jrxml
 * resource is compiled and filled once per class with a single empty record, and each printed text
 * is read by its element key. Rules that read no report parameter are called directly on a
 * German-locale instance. The page-one texts of the PDF fill are held in a static map shared by
 * all tests. fill can run again with another ReportFormat to compare what gets printed.
 */
package de.calnotor.webapp.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fills jobs.jrxml, which names ReportScriptlet as its scriptletClass, with REPORT_LOCALE German
 * and reads each printed text by its element key; rules that read no report parameter are called
 * directly.
 */
public class ReportScriptletTest {

	/**
	 * Set in fillReport and reused by every fill call, so fill must not run before fillReport.
	 */
	private static JasperReport report;
	/**
	 * Element key to printed text for the pdf fill; a missing key means that element was not
	 * printed.
	 */
	private static Map<String, String> printed;

	/**
	 * JUnit creates a new instance for each test method, so any per-uid state in the scriptlet
	 * starts empty in every test.
	 */
	private final ReportScriptlet scriptlet = new ReportScriptlet(Locale.GERMAN);

	@BeforeClass
	public static void fillReport() throws JRException {
		report = JasperCompileManager.compileReport(ReportScriptletTest.class.getResourceAsStream("jobs.jrxml"));
		printed = fill("pdf");
	}

	private static Map<String, String> fill(String reportFormat) throws JRException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(JRParameter.REPORT_LOCALE, Locale.GERMAN);
		params.put("ReportFormat", reportFormat);
		// One record with no fields, so the detail band prints once and every text comes from
		// expressions and parameters.
		JasperPrint print = JasperFillManager.fillReport(report, params, new JREmptyDataSource(1));
		Map<String, String> texts = new HashMap<String, String>();
		// Only page one is read. The cast assumes every element is text, and elements with the
		// same key overwrite each other.
		for (JRPrintElement element : print.getPages().get(0).getElements())
			texts.put(element.getKey(), ((JRPrintText) element).getFullText());
		return texts;
	}

	@Test
	public void percentagesFollowTheReportLocale() {
		// German formatting gives a decimal comma and a space before the percent sign.
		assertEquals("33,33 %", printed.get("pct"));
	}

	@Test
	public void zeroAndNullDenominatorsGiveZero() {
		assertEquals("0,00 %", scriptlet.percOfStr(1, 0));
		assertEquals("0,00 %", scriptlet.percOfStr(null, 3));
		assertEquals("0,00 %", scriptlet.percOfSumStr(null, null));
		// The percentage is taken of the sum: 1 of (1 + 3) is 25,00 %.
		assertEquals("25,00 %", scriptlet.percOfSumStr(1, 3));
		assertEquals("0,00", scriptlet.formatBigDec(null));
		assertEquals(Double.valueOf(0.0), scriptlet.getPercentValues_OptionReport(1, 0));
		// The result is rounded to two places, 2/3 giving 0.67. Unlike the percentage helpers, a
		// zero divisor throws.
		assertEquals(new BigDecimal("0.67"), scriptlet.divide(2, 3));
		assertThrows(ArithmeticException.class, () -> scriptlet.divide(1, 0));
	}

	@Test
	public void durationsSplitOffDaysWithTheBundleLabel() {
		// 90061 seconds is 1 day plus 3661 seconds, shown as "1d 1:01:01"; shorter values carry no
		// day part.
		assertEquals("1d 1:01:01|1:01:01|0:00:00", printed.get("days"));
	}

	@Test
	public void durationFormatsAndAverages() {
		// 90061 = 25·3600 + 61, so this format keeps the hours above 24 instead of splitting off
		// days.
		assertEquals("25:01:01", scriptlet.secsToTimeStr(90061));
		assertEquals("01:01:01", scriptlet.timeToTimeStr(3661));
		assertEquals("1:01' 01''", scriptlet.secsToTimeStr2(3661));
		// 125 / 2 = 62.5 seconds, shown as 0:01:02. A zero or null count or total gives zero in
		// each method's own format.
		assertEquals("0:01:02", scriptlet.secsToTimeStrAvg(125, 2));
		assertEquals("0:00:00", scriptlet.secsToTimeStrAvg(125, 0));
		assertEquals("0:00' 00''", scriptlet.secsToTimeStrAvg2(125, 0));
		assertEquals("0:00:00", scriptlet.secsAvgToTimeStr(125, null));
		assertEquals("0:00:00", scriptlet.secsAvgToTimeStr(null, 2));
		assertEquals("0:00' 00''", scriptlet.secsToTimeStrAvg2(null, 2));
		assertEquals("0:00' 00''", scriptlet.secsToTimeStrAvg2(125, null));
	}

	@Test
	public void datesUseDayMonthYear() {
		assertEquals("07.04.2023 13:05", printed.get("date"));
	}

	@Test
	public void dateConversionDependsOnGranularityAndPeriod() {
		// One timestamp traced through pairs of granularity and period codes: some pairs give the
		// date, some the time and date, and "7" with "x" gives the time only.
		Timestamp ts = Timestamp.valueOf("2023-04-07 13:05:09");
		assertEquals("07.04.2023", scriptlet.dateConvertDependOnGranularityAndPeriod(ts, "7", "4"));
		assertEquals("13:05:09 - 07.04.2023", scriptlet.dateConvertDependOnGranularityAndPeriod(ts, "1", "12"));
		assertEquals("13:05:09 - 07.04.2023", scriptlet.dateConvertDependOnGranularityAndPeriod(ts, "1", "7"));
		assertEquals("07.04.2023", scriptlet.dateConvertDependOnGranularityAndPeriod(ts, "6", "2"));
		assertEquals("13:05:09", scriptlet.dateConvertDependOnGranularityAndPeriod(ts, "7", "x"));
		// Month and day are zero-padded.
		assertEquals("2023-04-07", scriptlet.dayMonthYearToYdotMdotD(2023, 4, 7));
	}

	@Test
	public void layoutElementsAreHiddenInCsvAndOnPage1() throws JRException {
		// The PDF fill prints the layout element on page one but not the page-one-excluded one,
		// and the CSV fill prints neither.
		assertTrue(printed.containsKey("layout"));
		assertFalse(printed.containsKey("layoutNotPage1"));
		assertFalse(fill("csv").containsKey("layout"));
		// The parameter map holds only ReportFormat; on page 2, pdf prints and csv does not.
		assertTrue(scriptlet.printLayoutElementsNotPage1(Collections.<String, Object> singletonMap("ReportFormat", "pdf"), 2));
		assertFalse(scriptlet.printLayoutElementsNotPage1(Collections.<String, Object> singletonMap("ReportFormat", "csv"), 2));
	}

	@Test
	public void callTypeIsLabelledFromTheBundle() {
		assertEquals("International", printed.get("call"));
	}

	@Test
	public void callTypeFirstMatchWins() {
		// Each entry is separated by '|', and the last entry is empty.
		assertEquals("National|Internal|Mobile|Payphone|", printed.get("callOrder"));
	}

	@Test
	public void numbersAreMasked() {
		assertEquals("0301234***", printed.get("number"));
		// The last three digits become "xxx", and a number shorter than three digits becomes just
		// "xxx".
		assertEquals("0891xxx", scriptlet.telephoneNumberX3("0891234"));
		assertEquals("xxx", scriptlet.telephoneNumberX3("12"));
	}

	@Test
	public void maskingCodesAndTheUnknownLabel() {
		// Nine results in template order: the full number, the number ending in "***", "***"
		// alone, or the bundle label "unknown".
		assertEquals("***|unknown|***|unknown|0301234567|0301234***|0301234567|unknown|unknown", printed.get("numberCodes"));
	}

	@Test
	public void displayNames() {
		assertEquals("Doe, Jane (42)", printed.get("name"));
	}

	@Test
	public void displayNamePreferences() {
		// An empty first name gives the last name with no comma.
		assertEquals("Doe", scriptlet.strLastFirstName("Doe", ""));
		// A name wins, followed by the number. Without a name, the fourth and fifth values are
		// used, but only when the third is not null.
		assertEquals("Sales (7)", scriptlet.AcdGroupsEntry_GetStandardAcdDisplayName("Sales", 7, "123", "Hotline", "DE"));
		assertEquals("Hotline (DE)", scriptlet.AcdGroupsEntry_GetStandardAcdDisplayName(null, 7, "123", "Hotline", "DE"));
		assertEquals("123", scriptlet.ServiceNumbers_GetStandardDisplayName("123", "", null));
		assertEquals("", scriptlet.AcdGroupsEntry_GetStandardAcdDisplayName(null, 7, null, "Hotline", "DE"));
	}

	@Test
	public void agentsAreDepersonalized() {
		assertTrue(printed.get("agent").matches("Agent [0-9a-f]{8}"));
	}

	@Test
	public void agentNameIsFixedPerUidAcrossBothMethods() {
		// The first call for a uid fixes its name, and later calls from either method return that
		// name whatever names or flag they pass. For u2, the first call produced a random name,
		// which the other method then repeats.
		assertEquals("Doe, Jane (42)", scriptlet.Get_ACDAgentDepersonalized("u1", "Doe", "Jane", "42", false));
		assertEquals("Doe, Jane (42)", scriptlet.Get_ACDAgentDepersonalizedTruncated("u1", "Roe", "Max", true, 5));
		String random = scriptlet.Get_ACDAgentDepersonalizedTruncated("u2", "Doe", "Jane", true, null);
		assertEquals(random, scriptlet.Get_ACDAgentDepersonalized("u2", "Roe", "Max", "7", false));
		assertNotEquals("Doe, Jane", random);
		// The limit of 12 keeps "Mustermann, " exactly (12 characters), while the 22-character
		// full name fits within 30.
		assertEquals("Mustermann, ", scriptlet.Get_ACDAgentDepersonalizedTruncated("u3", "Mustermann", "Maximilian", false, 12));
		assertEquals("Mustermann, Maximilian", scriptlet.Get_ACDAgentDepersonalizedTruncated("u4", "Mustermann", "Maximilian", false, 30));
	}

	@Test
	public void chatBodiesAsText() {
		assertEquals("Hello", printed.get("chat"));
	}

	@Test
	public void eventBodiesAndErrors() {
		String event = "<msg><pdata>{\"a\":{\"b\":1}}</pdata></msg>";
		// The JSON in pdata is rendered one key per line, with nested keys indented two spaces.
		// The second variant joins entries with ';' instead.
		assertEquals("a: \n  b: 1\n", scriptlet.ChatEventToString("event", event));
		assertEquals("a:   b: 1;;", scriptlet.ChatEventToString2("event", event));
		// A top-level array gives an empty string.
		assertEquals("", scriptlet.jsonToString("[1]"));
		assertEquals("a: null\n", scriptlet.jsonToString("{\"a\":null}"));
		assertEquals("a: null;", scriptlet.jsonToString2("{\"a\":null}"));
		assertEquals("plain", scriptlet.ChatEventToString("other", "plain"));
		// Parse failures and a null type are returned as text naming the exception instead of
		// being thrown. Types other than event or chat return the body unchanged.
		assertTrue(scriptlet.ChatEventToString("chat", "<msg>").contains("SAXParseException"));
		assertTrue(scriptlet.ChatEventToString(null, "<msg/>").contains("NullPointerException"));
	}
}
