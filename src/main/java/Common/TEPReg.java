/*
 * Registration record built by CDatabase.getRegistration; only code is set.
 */
package Common;

public class TEPReg {

    public String code;
}
