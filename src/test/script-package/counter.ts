globalThis.loads = (globalThis.loads || 0) + 1;
export const n: number = globalThis.loads;
