// Text recognition with Apple Vision, run by MacVisionOcr:
//   osascript -l JavaScript vision_ocr.js <image path>
// Prints the recognized lines to stdout, one per line; prints nothing when no text is found.
ObjC.import('Foundation');
ObjC.import('Vision');

function run(argv) {
    const url = $.NSURL.fileURLWithPath(argv[0]);
    const request = $.VNRecognizeTextRequest.alloc.init;
    request.setRecognitionLevel(0); // VNRequestTextRecognitionLevelAccurate
    request.setRecognitionLanguages($(['de-DE', 'en-US']));
    request.setUsesLanguageCorrection(true);
    const handler = $.VNImageRequestHandler.alloc.initWithURLOptions(url, $.NSDictionary.dictionary);
    if (!handler.performRequestsError($([request]), null)) return '';
    const results = request.results;
    const lines = [];
    for (let i = 0; i < results.count; i++) {
        const candidate = results.objectAtIndex(i).topCandidates(1).firstObject;
        if (candidate) lines.push(candidate.string.js);
    }
    return lines.join('\n');
}
