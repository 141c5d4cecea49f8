package kd.imc.sim.common.constant.table;

/** Constants of the match bill. */
public class MatchBillConstant {

    /** Match status of a match bill and of its items. */
    public enum MatchStatusEnum {
        UN_MATCH("0"), MATCH_SUCCESS("1");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
