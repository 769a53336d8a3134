/*
 * Carries the outcome of a read of four personal items: a result code string plus either the name,
 * address, birthday and sex fields, a trial number, or nothing else. Each constructor stores
 * resultCode.getCode() and sets every field it does not take to null, so readers tell the cases
 * apart by which fields are non-null.
 */
package jp.go.solletor.mkpf.mccardreader_android.dto;

import jp.go.solletor.mkpf.mccardreader_android.ResultCode;

/**
 * 4情報のDTOです。
*/
public class Basic4InfoDTO {
  public final String result;
  public final String name;
  public final String address;
  public final String birthday;
  public final String sex;
  public final String trialNumber;

  public Basic4InfoDTO(ResultCode resultCode, String name, String address, String birthDay, String sex) {
    // A null resultCode throws NullPointerException here, as in the other two constructors.
    this.result = resultCode.getCode();
    this.name = name;
    this.address = address;
    this.birthday = birthDay;
    this.sex = sex;
    this.trialNumber = null;
  }

  /**
   * Used for a result carrying only a trial number; the four personal fields stay null.
   */
  public Basic4InfoDTO(ResultCode resultCode, String trialNumber) {
    this.result = resultCode.getCode();
    this.name = null;
    this.address = null;
    this.birthday = null;
    this.sex = null;
    this.trialNumber = trialNumber;
  }

  public Basic4InfoDTO(ResultCode resultCode) {
    this.result = resultCode.getCode();
    this.name = null;
    this.address = null;
    this.birthday = null;
    this.sex = null;
    this.trialNumber = null;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public String getBirthday() {
    return birthday;
  }

  public String getSex() {
    return sex;
  }

  public String getResult() {
    return result;
  }

  public String getTrialNumber() { return trialNumber; }

  @Override
  public String toString() {
    // trialNumber is left out of this text, so a trial-number result prints four null fields.
    return String.format("result=%s name=%s address=%s birthday=%s sex=%s", result, name, address, birthday, sex);
  }
}
