/*
 * Compiles one report template and fills it twice from the same CSV file, once for a PDF export
 * and once for a CSV export. Both fills use the German report locale and pass a ReportFormat
 * parameter naming the target format.
 */
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Compiles example/calls.jrxml, fills it from example/calls.csv with REPORT_LOCALE German, and
 * exports it as target/calls.pdf (ReportFormat "pdf") and target/calls.csv (ReportFormat "csv").
 */
public class RunExample {

    public static void main(String[] args) throws Exception {
        // Compiled once and reused by both fills.
        JasperReport report = JasperCompileManager.compileReport("example/calls.jrxml");
        JasperExportManager.exportReportToPdfFile(fill(report, "pdf"), "target/calls.pdf");

        JRCsvExporter csv = new JRCsvExporter();
        // This is a second fill rather than a reuse of the PDF print, so the report runs with
        // ReportFormat "csv".
        csv.setExporterInput(new SimpleExporterInput(fill(report, "csv")));
        csv.setExporterOutput(new SimpleWriterExporterOutput("target/calls.csv"));
        csv.exportReport();
        System.out.println("Wrote target/calls.pdf and target/calls.csv");
    }

    private static JasperPrint fill(JasperReport report, String reportFormat) throws Exception {
        // A new data source is built on each call because a JRCsvDataSource reads forward through
        // its file once, so reusing it would give the second fill no rows.
        JRCsvDataSource rows = new JRCsvDataSource(new java.io.File("example/calls.csv"));
        // The header row names the columns, so the report's fields are matched by column name.
        rows.setUseFirstRowAsHeader(true);
        // Date cells must look like "2023-04-07 13:05".
        rows.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        Map<String, Object> params = new HashMap<>();
        params.put(JRParameter.REPORT_LOCALE, Locale.GERMAN);
        params.put("ReportFormat", reportFormat);
        return JasperFillManager.fillReport(report, params, rows);
    }
}
