/*
 * Builds the HSSF cell styles for header, data and date cells, turns cells into blue underlined
 * links, widens used columns to fit, and reads cells of imported sheets back as text. The header
 * and data styles share the same thin black border from setBorder, and the date style starts from
 * a data style and adds a format. Each get*Style call creates a new style in the workbook, so a
 * caller that builds a style once and reuses it for many cells keeps the workbook's style table
 * small.
 */
package com.lantetia.upraise.utils;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

/**
 * Helpers for the Excel (HSSF) exports: cell styles, hyperlinks, column sizes
 * and reading cell values of imported sheets.
 */
public class ExportUtil {

    /**
     * Excel format notation rather than a Java pattern: "mmm" prints the short month name.
     */
    private static final String DATE_FORMAT = "dd-mmm-yyyy";

    private ExportUtil() {
    }

    //style of a header cell: bold font on a grey background with thin borders
    public static CellStyle getHeaderCellStyle(HSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        setBorder(style);
        // Changes the workbook-wide palette slot of GREY_25_PERCENT to RGB 192,192,192, so every
        // cell using that index shows this grey, not only header cells.
        workbook.getCustomPalette().setColorAtIndex(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                (byte) 192, (byte) 192, (byte) 192);
        style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        // The fill foreground colour only shows with a solid pattern; without this line the header
        // background stays empty.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        font.setFontHeightInPoints((short) 12);
        font.setBold(true);
        style.setFont(font);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        return style;
    }

    //style of a data cell: thin borders, top aligned, wrapped text
    public static CellStyle getCellStyle(HSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        setBorder(style);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setWrapText(true);
        return style;
    }

    //style of a date cell: a data cell with a date format, left aligned
    public static CellStyle getDateCellStyle(HSSFWorkbook workbook) {
        CellStyle style = getCellStyle(workbook);
        style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_FORMAT));
        style.setAlignment(HorizontalAlignment.LEFT);
        return style;
    }

    //make the cell a link to url, in the given style with a blue underlined font
    public static void addHyperlink(String url, Cell cell, CellStyle cellStyle, Workbook workbook) {
        Hyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
        link.setAddress(url);
        cell.setHyperlink(link);
        cell.setCellStyle(cellStyle);

        // The link font starts from the font of the given style and changes only colour and
        // underline, so bold, size, name, italic and offset stay as they were.
        Font baseFont = workbook.getFontAt(cellStyle.getFontIndexAsInt());
        short blue = HSSFColor.HSSFColorPredefined.BLUE.getIndex();
        // Looks for an identical font already in the workbook, so repeated links reuse one font; a
        // new font is created only when none matches.
        Font linkFont = workbook.findFont(baseFont.getBold(), blue, baseFont.getFontHeight(), baseFont.getFontName(),
                baseFont.getItalic(), baseFont.getStrikeout(), baseFont.getTypeOffset(), Font.U_SINGLE);
        if (linkFont == null) {
            linkFont = workbook.createFont();
            linkFont.setBold(baseFont.getBold());
            linkFont.setColor(blue);
            linkFont.setFontHeight(baseFont.getFontHeight());
            linkFont.setFontName(baseFont.getFontName());
            linkFont.setItalic(baseFont.getItalic());
            linkFont.setStrikeout(baseFont.getStrikeout());
            linkFont.setTypeOffset(baseFont.getTypeOffset());
            linkFont.setUnderline(Font.U_SINGLE);
        }
        //reuses a matching style of the workbook if there is one
        CellUtil.setFont(cell, linkFont);
    }

    //fit the width of every used column to its content
    public static void setColumnAutoSize(Sheet sheet) {
        // Rows can differ in length, and getLastCellNum is one past the last cell index (-1 for an
        // empty row, which the check skips); rows ending at cells 3 and 5 give lastColumn 6, so
        // columns 0 to 5 are sized.
        int lastColumn = 0;
        for (Row row : sheet) {
            if (row.getLastCellNum() > lastColumn) {
                lastColumn = row.getLastCellNum();
            }
        }
        for (int column = 0; column < lastColumn; column++) {
            sheet.autoSizeColumn(column);
        }
    }

    //value of a cell as text, as the sheet shows it (numbers without a trailing ".0")
    public static String getCellValue(Cell cell) {
        // A missing cell reads as "", the same as a blank or unsupported cell.
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        // A formula cell is read by the type of its cached result, so the text is the last
        // computed value, not the formula.
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Dates are stored as numbers; formatting with the cell's own format gives the
                // text the sheet shows instead of the serial number.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new DataFormatter().formatRawCellContents(cell.getNumericCellValue(),
                            cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
                }
                double value = cell.getNumericCellValue();
                // Whole values print without a fraction: 42.0 gives "42", 42.5 gives "42.5";
                // infinity is excluded because rint leaves it unchanged.
                if (value == Math.rint(value) && !Double.isInfinite(value)) {
                    return Long.toString((long) value);
                }
                return Double.toString(value);
            case BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue());
            // Blank, error and any other types read as "".
            default:
                return "";
        }
    }

    private static void setBorder(CellStyle style) {
        style.setBorderBottom(BorderStyle.THIN);
        style.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderTop(BorderStyle.THIN);
        style.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderLeft(BorderStyle.THIN);
        style.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderRight(BorderStyle.THIN);
        style.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
    }
}
