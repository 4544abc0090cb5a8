/*
 * Adjusts a category chart that JasperReports has built from a report, before it is drawn.
 * customize walks every renderer of the plot: line renderers get the nested zero-suppressing label
 * generator placed right of each point, and bar renderers get standard bold labels and a width
 * cap. It then adjusts both axes and swaps the default legend for one on the right edge.
 */
package de.calnotor.webapp.reports;

import java.awt.Font;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.GridArrangement;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class ChartCustomizer implements JRChartCustomizer {

    @Override
    public void customize(JFreeChart chart, JRChart jrChart) {
        CategoryPlot plot = chart.getCategoryPlot();
        // A category plot can hold several renderers, for example bars and lines for different
        // datasets, so each index is handled separately.
        int rendererCount = plot.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            CategoryItemRenderer itemRenderer = plot.getRenderer(i);
            if (itemRenderer instanceof LineAndShapeRenderer) {
                LineAndShapeRenderer lineRenderer = (LineAndShapeRenderer) itemRenderer;
                lineRenderer.setBaseItemLabelGenerator(new CustomLineLabelGenerator());
                lineRenderer.setItemLabelAnchorOffset(3.0f);
                // OUTSIDE3 with CENTER_LEFT text puts the label just right of the point, 3.0 units
                // away as set above.
                lineRenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT, TextAnchor.HALF_ASCENT_LEFT, 0.0));
            } else if (itemRenderer instanceof BarRenderer) {
                BarRenderer renderer = (BarRenderer) itemRenderer;
                renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
                renderer.setBaseItemLabelFont(new Font("SansSerif", Font.BOLD, 11));
                // Caps each bar at 5% of the available axis length.
                renderer.setMaximumBarWidth(0.05);
            }
            // Runs for every renderer, including types matched by neither branch, which keep their
            // own generator.
            itemRenderer.setBaseItemLabelsVisible(true);
        }

        // Long category names wrap over up to three lines.
        plot.getDomainAxis().setMaximumCategoryLabelLines(3);

        // Adds 5 units of headroom for labels above the tallest item, e.g. 100 becomes 105.
        plot.getRangeAxis().setUpperBound(plot.getRangeAxis().getUpperBound() + 5);

        chart.removeLegend();

        // With the legend on the right, JFreeChart uses the second arrangement: six rows in one
        // column.
        LegendTitle legend = new LegendTitle(plot, new GridArrangement(1, 1), new GridArrangement(6, 1));
        legend.setPosition(RectangleEdge.RIGHT);
        chart.addLegend(legend);
    }

    // Labels line chart items with their value, leaving zero values unlabelled
    private static class CustomLineLabelGenerator implements CategoryItemLabelGenerator {
        @Override
        public String generateLabel(CategoryDataset dataset, int series, int category) {
            Number data = dataset.getValue(series, category);
            // A zero value yields null, so nothing is drawn; 12.5 yields "12.5".
            if (data != null && data.doubleValue() == 0.0) {
                return null;
            }
            return data.toString();
        }

        @Override
        public String generateColumnLabel(CategoryDataset dataset, int category) {
            return dataset.getColumnKey(category).toString();
        }

        @Override
        public String generateRowLabel(CategoryDataset dataset, int series) {
            return dataset.getRowKey(series).toString();
        }
    }
}
