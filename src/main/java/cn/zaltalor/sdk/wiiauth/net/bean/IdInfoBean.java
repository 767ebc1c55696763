/*
 * Identity fields sent inside IDAuthDataBean's auth data. Every value is a String stored as given,
 * so neither the yyyyMMdd format nor the "长期" end date is checked here.
 */
package cn.zaltalor.sdk.wiiauth.net.bean;

/**
 * 身份信息。日期均为 yyyyMMdd，有效期截止也可为"长期"。
 */
public class IdInfoBean {

    private String fullName;
    private String idNum;
    private String idStartDate;
    /**
     * A String rather than a date type, so the open-ended "长期" value fits.
     */
    private String idEndDate;
    private String address;
    private String birthDate;
    private String department;
    private String nation;
    private String sex;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getIdStartDate() {
        return idStartDate;
    }

    public void setIdStartDate(String idStartDate) {
        this.idStartDate = idStartDate;
    }

    public String getIdEndDate() {
        return idEndDate;
    }

    public void setIdEndDate(String idEndDate) {
        this.idEndDate = idEndDate;
    }

    /**
     * From here on the fields are write-only: address, birth date, department, nation and sex have
     * setters but no getters.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
