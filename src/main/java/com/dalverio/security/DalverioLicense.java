/*
 * String constants shared by the license code, most of them built once at class load from long
 * arrays. LicenseManagerFactory uses SUBJECT and CIPHER_KEY_PWD to set up the license parameters.
 * The *_KEY constants name entries in the Properties that DalverioLicenseManager parses from a
 * license's key=value info text. FEATURE_KEY and HOLDER_KEY are the entries that the other classes
 * read.
 */
package com.dalverio.security;

import de.schlichtherle.util.ObfuscatedString;

public class DalverioLicense {
  /**
   * Serves both as the subject that each license must match in validate and as the key store alias
   * in LicenseManagerFactory.
   */
  public final static String SUBJECT = new ObfuscatedString(
      new long[] {8383069838876399413L,-6489812803436416592L}).toString();
  /**
   * Password given to DefaultCipherParam in LicenseManagerFactory; the privacy guard built from it
   * turns license key bytes into a certificate.
   */
  public final static String CIPHER_KEY_PWD = new ObfuscatedString(new long[] {
      2452247793999558961L,-4225142259304007272L,2700280013380055564L}).toString();
  public final static String DISPLAY_FILENAME = new ObfuscatedString(
      new long[] {8173504540956816338L,5472555565093034689L,-3503836585031231430L,183379354802175553L}).toString();
  public final static String MIME_TYPE = "application/octet-stream";
  /**
   * Like the other *_KEY constants, a property name that loadLicense can meet as the left side of
   * a key=value pair in the license info.
   */
  public final static String ENCODING_KEY = new ObfuscatedString(new long[] {
      -4394174260893465115L,2127565368759580295L}).toString();
  public final static String PRODUCT_ID_KEY = new ObfuscatedString(new long[] {
      -8946399886625272451L,1263419311902484059L,4329669182317153407L}).toString();
  public final static String PURCHASE_ID_KEY = new ObfuscatedString(new long[] {
      -6723823111932074389L,-221189075137573166L,677291346591408782L}).toString();
  public final static String RUNNING_NO_KEY = new ObfuscatedString(new long[] {
      7749324747059164730L,-1614645538774442612L,-1547292479307296274L}).toString();
  public final static String PURCHASE_DATE_KEY = new ObfuscatedString(new long[] {
      -5742635490170960261L,-6267030829178371659L,6238773412123591497L}).toString();
  public final static String LANGUAGE_ID_KEY = new ObfuscatedString(new long[] {
      3476839525282162235L,3106235680082502243L,6055546232353526623L}).toString();
  public final static String QUANTITY_KEY = new ObfuscatedString(new long[] {
      -2446741014840479690L,-1524323769332613842L}).toString();
  public final static String REG_NAME_KEY = new ObfuscatedString(new long[] {
      -6152728898572315296L,2254741505520924711L}).toString();
  public final static String ADDITIONAL1_KEY = new ObfuscatedString(new long[] {
      -5452175258726546972L,2030313256027263982L,891225971924685672L}).toString();
  public final static String ADDITIONAL2_KEY = new ObfuscatedString(new long[] {
      -2071019101580761946L,6056763779137146225L,2542851188359195049L}).toString();
  public final static String RESELLER_KEY = new ObfuscatedString(new long[] {
      -3390325717384496460L,-2593436980435058072L}).toString();
  public final static String LASTNAME_KEY = new ObfuscatedString(new long[] {
      8033125593581050707L,-3115393237335778010L}).toString();
  public final static String FIRSTNAME_KEY = new ObfuscatedString(new long[] {
      4182062333892909989L,-4907945009427881491L,-4819312025035503983L}).toString();
  public final static String COMPANY_KEY = new ObfuscatedString(new long[] {
      -7905427494761420514L,-4006423657848531156L}).toString();
  public final static String EMAIL_KEY = new ObfuscatedString(new long[] {
      1458345643589245299L,6171951469334451452L}).toString();
  public final static String PHONE_KEY = new ObfuscatedString(new long[] {
      -3948761908913177400L,811647430708698481L}).toString();
  public final static String FAX_KEY = new ObfuscatedString(new long[] {
      7592081583237893156L,-3024589058196207264L}).toString();
  public final static String STREET_KEY = new ObfuscatedString(new long[] {
      4833999861391701063L,2468002369669334556L}).toString();
  public final static String ZIP_KEY = new ObfuscatedString(new long[] {
      8774504018777838075L,5283741233547718297L}).toString();
  public final static String CITY_KEY = new ObfuscatedString(new long[] {
      -1180732217801543573L,4771721212603447932L}).toString();
  public final static String STATE_KEY = new ObfuscatedString(new long[] {
      -757735473665881862L,5105056925897114711L}).toString();
  public final static String COUNTRY_KEY = new ObfuscatedString(new long[] {
      -7558676195856697942L,-3858725998931833001L}).toString();
  /**
   * Its value in the license info is a colon-separated list of module names, which
   * AuthorizeAccessVoter compares with each task's module.
   */
  public final static String FEATURE_KEY = new ObfuscatedString(new long[] {
      -844080679557924838L,-161891959711690894L}).toString();
  /**
   * Not taken from the info text: loadLicense sets it to the license holder's name after parsing
   * the pairs.
   */
  public final static String HOLDER_KEY = new ObfuscatedString(new long[] {
      2505271458583814748L,-3383484207258150804L}).toString();
    /**
     * A blank final assigned through the chained assignment below, so it always equals
     * ENCODING_DEFAULT.
     */
    public final static String ENCODING_PROPERTIES;
  public final static String ENCODING_DEFAULT = 
      ENCODING_PROPERTIES = new ObfuscatedString(new long[]{
        -4703232035498714965L,-1097767618828411124L,596782351705636413L
      }).toString();
}
