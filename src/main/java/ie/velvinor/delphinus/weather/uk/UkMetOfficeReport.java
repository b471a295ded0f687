package ie.velvinor.delphinus.weather.uk;

import java.util.ArrayList;
import java.util.List;

public class UkMetOfficeReport {
    private String copyright;
    private String generalSituation;
    /**
     * Stays null until the first addBlock or setBlocks call, so a report with no bk elements has a
     * null list rather than an empty one; render treats null as no blocks.
     */
    private List<UkMetOfficeReportBlock> blocks;
    /**
     * Only one is kept: if the XML holds several b60 elements, each setB60ReportBlock call
     * replaces the previous one. render requires it to be non-null.
     */
    private UkMetOfficeB60ReportBlock b60ReportBlock;
    private String title;
    /**
     * Raw fm and To attribute values, expected by the layout in yyyy-MM-dd'T'HH:mm:ss form; either
     * is null when its attribute is missing.
     */
    private String validFrom;
    private String validTo;

    /**
     * Creates the list lazily on the first call, then appends, so blocks keep the order in which
     * the parser met them.
     */
    public void addBlock(UkMetOfficeReportBlock block) {
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        blocks.add(block);
    }

    public List<UkMetOfficeReportBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<UkMetOfficeReportBlock> blocks) {
        // Replaces the whole list, and null is accepted, which sends addBlock back to lazy
        // creation.
        this.blocks = blocks;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getGeneralSituation() {
        return generalSituation;
    }

    public void setGeneralSituation(String generalSituation) {
        this.generalSituation = generalSituation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public UkMetOfficeB60ReportBlock getB60ReportBlock() {
        return b60ReportBlock;
    }

    public void setB60ReportBlock(UkMetOfficeB60ReportBlock b60ReportBlock) {
        this.b60ReportBlock = b60ReportBlock;
    }

}
