/*
 * Holds a seal image as base64, together with its file name and file length, and derives the
 * seal's width and height from numeric parts of the file name.
 */
package com.zalmevel.eoffice.qysukey.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description: <Ukey业务使用的相关信息实体类>
 */
public class UkeyModel {
    private String sealBase64;    //印章base64图片
    private String sealFileName;  //印章名称（一般格式为 SealType_XXX(X代表阿拉伯数字))
    private int sealFileLen;      //印章的文件长度

    public String getSealBase64() {
        return sealBase64;
    }

    public void setSealBase64(String sealBase64) {
        this.sealBase64 = sealBase64;
    }

    public String getSealFileName() {
        return sealFileName;

    }

    public void setSealFileName(String sealFileName) {
        this.sealFileName = sealFileName;
    }

    public void setSealModel(String sealBase64, String sealFileName) {
        this.sealBase64 = sealBase64;
        this.sealFileName = sealFileName;
    }

    /**
     * Width and height both come from sealRect, which reparses the file name on every call and
     * returns null when no usable number is found.
     */
    public String getSealWidth() {
        String[] strArr = sealRect();
        return strArr[0];
    }

    public String getSealHeight() {
        String[] strArr = sealRect();
        return strArr[1];
    }

    /**
     * Splits the file name on "_": "SealType_120" gives width and height 120, and
     * "SealType_120_80" gives 120 and 80. Any other part count, or a non-numeric part, leaves that
     * entry null.
     */
    private String[] sealRect() {
        String[] obj = new String[2];
        if (sealFileName != null) {
            String[] splits = sealFileName.split("_");
            if (splits.length == 2) {
                String target = splits[1];
                if (isNumeric(target)) {
                    obj[0] = target;
                    obj[1] = target;
                }
            } else if (splits.length == 3) {
                if (isNumeric(splits[1])) {
                    obj[0] = splits[1];
                }
                if (isNumeric(splits[2])) {
                    obj[1] = splits[2];
                }
            }
        }
        return obj;
    }

    /**
     * 正则表达式：验证浮点数
     */
    private boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional fraction: "12", "-3" and "12.5"
        // match, while "1." and "" do not. The pattern is compiled on each call.
        Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public int getSealFileLen() {
        return sealFileLen;
    }

    public void setSealFileLen(int sealFileLen) {
        this.sealFileLen = sealFileLen;
    }
}
