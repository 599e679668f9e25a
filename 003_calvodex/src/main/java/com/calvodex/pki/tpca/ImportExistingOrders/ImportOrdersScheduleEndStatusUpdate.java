package com.calvodex.pki.tpca.ImportExistingOrders;

/**
 * How one run of a scheduled import of a certificate authority's orders ended; the import fills
 * it and hands it to ImportExistingOrders.updateEndStatusOnImportOrdersEnds.
 */
public class ImportOrdersScheduleEndStatusUpdate
{
    private final Long scheduleId;
    private String caName;
    private String status;
    private String message;

    public ImportOrdersScheduleEndStatusUpdate(Long scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    public Long getScheduleId()
    {
        return scheduleId;
    }

    public String getcaName()
    {
        return caName;
    }

    public void setcaName(String caName)
    {
        this.caName = caName;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
