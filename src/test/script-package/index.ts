export function hello(): string {
    return 'hello from jar';
}
