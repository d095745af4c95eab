/*
 * Computes cosine similarity between two token arrays, treating each distinct token as one
 * dimension whose value is 1 if present and 0 if absent, so repeated tokens add nothing; main
 * splits sample strings on runs of non-alphanumeric characters and prints their scores.
 */
package com.zenvetia.changeimpact.utils;

import java.util.HashMap;
import java.util.Map;

public class CosineSimilarity {
	/**
	 * Cosine similarity of two documents
	 * 
	 * @param doc1 first document
	 * @param doc2 second document
	 * @return similarity, a double between 0 and 1
	 */
	public static double similarity(String[] doc1, String[] doc2) {
		// list the words in both documents
		Map<String, Integer> dict1 = new HashMap<String, Integer>();
		Map<String, Integer> dict2 = new HashMap<String, Integer>();
		// Both branches store 1, so a word's weight is its presence, not its count; each word is
		// also seeded as 0 in dict2, so both maps end with the same key set and dict2.get below
		// never returns null.
		for (int i = 0; i < doc1.length; i++) {
			if (!dict1.containsKey(doc1[i])) {
				dict1.put(doc1[i], 1);
			} else {
				dict1.put(doc1[i], 1);
			}
			if (!dict2.containsKey(doc1[i])) {
				dict2.put(doc1[i], 0);
			}
		}
		for (int i = 0; i < doc2.length; i++) {
			if (!dict2.containsKey(doc2[i])) {
				dict2.put(doc2[i], 1);
			} else {
				dict2.put(doc2[i], 1);
			}
			if (!dict1.containsKey(doc2[i])) {
				dict1.put(doc2[i], 0);
			}
		}
		// calculate the similarity
		int dotProduct = 0;
		int doc1sq = 0;
		int doc2sq = 0;
		// Example: doc1 {a,b,b} and doc2 {b,c} give dict1 {a:1,b:1,c:0} and dict2 {a:0,b:1,c:1},
		// so dotProduct is 1, each square sum is 2, and the result is 1/sqrt(4) = 0.5.
		for (String key : dict1.keySet()) {
			dotProduct += dict1.get(key) * dict2.get(key);
			doc1sq += dict1.get(key) * dict1.get(key);
			doc2sq += dict2.get(key) * dict2.get(key);
		}
		// An empty input gives an all-zero vector; Double.MIN_VALUE, the smallest positive double,
		// is returned instead of dividing by zero.
		if (doc1sq == 0 || doc2sq == 0) {
			return Double.MIN_VALUE;
		}
		return dotProduct / Math.sqrt(doc1sq * doc2sq);
	}
	
	public static void main(String[] args) {
		
		String ss = "https://dataservice.example/AdministrationData.svc?xsd=xsd2";
		String s0 = "C:\\Users\\someuser\\Dropbox\\Work\\Project\\wsdllib-git\\data\\in-the-wild\\svc-mismatched-port\\old\\svc-7.8.0-AdministrationDataSvc_xsd0.xsd";
		String s1 = "C:\\Users\\someuser\\Dropbox\\Work\\Project\\wsdllib-git\\data\\in-the-wild\\svc-mismatched-port\\old\\svc-7.8.0-AdministrationDataSvc_xsd1.xsd";
		String s2 = "C:\\Users\\someuser\\Dropbox\\Work\\Project\\wsdllib-git\\data\\in-the-wild\\svc-mismatched-port\\old\\svc-7.8.0-AdministrationDataSvc_xsd2.xsd";
		String[] sss = ss.split("[^a-zA-Z0-9]+");
		String[] s0s = s0.split("[^a-zA-Z0-9]+");
		String[] s1s = s1.split("[^a-zA-Z0-9]+");
		String[] s2s = s2.split("[^a-zA-Z0-9]+");
		System.out.println("SS to S0 " + similarity(sss, s0s));
		System.out.println("SS to S1 " + similarity(sss, s1s));
		System.out.println("SS to S2 " + similarity(sss, s2s));
	}
}
