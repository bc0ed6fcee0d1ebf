/*
 * Defines action-type codes as decimal strings from "1" to "17" and classifies each code with a
 * single create, read, update or delete letter. Callers pass one of these codes to curdByActype,
 * which switches on the string value. INSERT and INSERTBATCH are creates, UPDATE and UPDATEBYID
 * are updates, and DELETEBYID and DELETEBYCONDITON are deletes. The remaining codes, apart from
 * HO, are reads.
 */
package norberix.http.utills.entity;

public class Actype {

    public static final String SELECT = "1";

    public static final String INSERT = "2";

    public static final String UPDATE = "3";

    public static final String SUM = "4";

    public static final String SELECTONE = "5";

    public static final String COUNT= "6";

    public static final String DELETEBYID = "7";

    public static final String SELECTBYID = "8";

    public static final String UPDATEBYID = "9";

    /**
     * HO has no case in curdByActype, so the code "10" is classified as an empty string.
     */
    public static final String HO = "10";

    public static final String DELETEBYCONDITON = "11";

    public static final String INSERTBATCH= "12";

    public static final String MAXMIN = "13";

    public static final String SELECTDISTINCT = "14";

    public static final String COUNTDISTINCT = "15";

    public static final String SELECTONEORDERBY = "16";

    public static final String SELECTJOIN = "17";

    /**
     * Equals the highest numeric code, which is SELECTJOIN's "17", and the codes run from 1
     * through 17 with no gaps.
     */
    public static final int MAXACTYPE = 17;

    // Maps an action type to its CRUD letter (C, R, U, D), or "" if unknown
    public  static  String curdByActype(String actype){

        String  operate = "";

        // A string switch compares values with equals, so "7" yields "D", while another spelling
        // such as "07" falls through to the default. A null actype throws NullPointerException
        // here.
        switch(actype){

            case SELECT :
                operate = "R";
                break;
            case INSERT:
                operate = "C";
                break;
            case UPDATE:
                operate = "U";
                break;
            case SUM: {
                operate = "R";
                break;
            }
            case SELECTONE: {
                operate = "R";
                break;
            }
            case COUNT: {
                operate = "R";
                break;
            }
            case DELETEBYID: {
                operate = "D";
                break;
            }
            case SELECTBYID: {
                operate = "R";
                break;
            }
            case UPDATEBYID: {
                operate = "U";
                break;
            }
            case DELETEBYCONDITON: {
                operate = "D";
                break;
            }
            case INSERTBATCH: {
                operate = "C";
                break;
            }
            case MAXMIN: {
                operate = "R";
                break;
            }
            case SELECTDISTINCT: {
                operate = "R";
                break;
            }

            case COUNTDISTINCT :{
                operate = "R";
                break;
            }
            case SELECTONEORDERBY: {
                operate = "R";
                break;
            }
            case SELECTJOIN: {
                operate = "R";
                break;
            }

            // Reached for unrecognized codes and for HO ("10"), so both return an empty string
            // rather than a letter.
            default : {
                operate= "";
                break;
            }

        }

        return  operate;
    }
}
