/*
 * Builds a bar chart and a line chart from one shared two-series dataset, runs ChartCustomizer on
 * each, and checks what it changes. A shared helper records the range axis upper bound before
 * customizing. It then asserts the effects common to both charts: the bound is raised by 5,
 * category labels get up to 3 lines, there is exactly one legend and it sits on the right, and
 * item labels are visible. Each test then checks its renderer: bars get a width cap and value
 * labels, while line labels are null for zero values.
 */
package de.calnotor.webapp.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.junit.Test;

public class ChartCustomizerTest {

    private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    /**
     * The plot is returned so callers can inspect its renderer. null is the only value the tests
     * pass as customize's second argument.
     */
    private CategoryPlot customize(JFreeChart chart) {
        // Read before customizing, because the customizer changes it: if the automatic bound was
        // 105, the assertion below expects 110.
        double top = chart.getCategoryPlot().getRangeAxis().getUpperBound();
        new ChartCustomizer().customize(chart, null);
        CategoryPlot plot = chart.getCategoryPlot();
        assertEquals(top + 5, plot.getRangeAxis().getUpperBound(), 0.0);
        assertEquals(3, plot.getDomainAxis().getMaximumCategoryLabelLines());
        int legends = 0;
        // Every LegendTitle is counted, so a customizer that added a second legend would fail here
        // even though getLegend still returns one.
        for (Object title : chart.getSubtitles()) {
            if (title instanceof LegendTitle) {
                legends++;
            }
        }
        assertEquals(1, legends);
        assertEquals(RectangleEdge.RIGHT, chart.getLegend().getPosition());
        assertTrue(plot.getRenderer().getBaseItemLabelsVisible());
        return plot;
    }

    @Test
    public void customizesBarAndLineCharts() {
        // Monday is 0 in both series; the line-label checks below rely on these zeros.
        dataset.addValue(Integer.valueOf(0), "Calls", "Mon");
        dataset.addValue(Integer.valueOf(7), "Calls", "Tue");
        dataset.addValue(0.0, "Talk", "Mon");
        dataset.addValue(100.0, "Talk", "Tue");

        BarRenderer bars = (BarRenderer) customize(ChartFactory.createBarChart("", "", "", dataset,
                PlotOrientation.VERTICAL, true, false, false)).getRenderer();
        assertEquals(0.05, bars.getMaximumBarWidth(), 0.0);
        // Row 0 (Calls), column 1 (Tue) holds the Integer 7, which is labelled "7".
        assertEquals("7", bars.getBaseItemLabelGenerator().generateLabel(dataset, 0, 1));

        CategoryItemLabelGenerator lineLabels = customize(ChartFactory.createLineChart("", "", "", dataset,
                PlotOrientation.VERTICAL, true, false, false)).getRenderer().getBaseItemLabelGenerator();
        // The line generator returns null for the zero Monday values and prints the non-zero
        // values: the Integer row as "7" and the double row as "100.0".
        assertNull(lineLabels.generateLabel(dataset, 0, 0));
        assertEquals("7", lineLabels.generateLabel(dataset, 0, 1));
        assertNull(lineLabels.generateLabel(dataset, 1, 0));
        assertEquals("100.0", lineLabels.generateLabel(dataset, 1, 1));
    }
}
