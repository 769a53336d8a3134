/*
 * Carries a user certificate result the same way: the result code string plus either a certificate
 * and signature pair, a trial number, or neither, with every field a constructor does not take
 * left null.
 */
package jp.go.solletor.mkpf.mccardreader_android.dto;

import jp.go.solletor.mkpf.mccardreader_android.ResultCode;

/**
 * 利用者証明用途の鍵のDTOです。
 */
public class ResultUserCertDTO {
  public final String result;
  public final String authCert;
  public final String signature;
  public final String trialNumber;

  public ResultUserCertDTO(ResultCode resultCode, String authCert, String signature) {
    // resultCode must not be null in any constructor, since getCode is called on it.
    this.result = resultCode.getCode();
    this.authCert = authCert;
    this.signature = signature;
    this.trialNumber = null;
  }

  public ResultUserCertDTO(ResultCode resultCode, String trialNumber) {
    this.result = resultCode.getCode();
    this.authCert = null;
    this.signature = null;
    this.trialNumber = trialNumber;
  }

  public ResultUserCertDTO(ResultCode resultCode) {
    this.result = resultCode.getCode();
    this.authCert = null;
    this.signature = null;
    this.trialNumber = null;
  }

  public String getAuthCert() {
    return authCert;
  }

  public String getSignature() {
    return signature;
  }

  public String getResult() {
    return result;
  }

  public String getTrialNumber() { return trialNumber; }

  @Override
  public String toString() {
    // Omits trialNumber, so a trial-number result prints null authCert and signature.
    return String.format("result=%s authCert=%s signature=%s", result, authCert, signature);
  }
}
