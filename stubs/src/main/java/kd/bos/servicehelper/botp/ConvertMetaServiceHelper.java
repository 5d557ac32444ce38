// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: conversion rules from classpath botp/<source>-<target>.json (a JSON array).
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {

    /** The rules from the source entity to the target entity, empty if none are declared. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        String file = "botp/" + sourceEntityNumber + "-" + targetEntityNumber + ".json";
        try (InputStream in = ConvertMetaServiceHelper.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return rules;
            }
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            JSONArray array = JSON.parseArray(scanner.hasNext() ? scanner.next() : "[]");
            for (int i = 0; i < array.size(); i++) {
                rules.add(new ConvertRuleElement(sourceEntityNumber, targetEntityNumber, array.getJSONObject(i)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(file, e);
        }
        return rules;
    }
}
